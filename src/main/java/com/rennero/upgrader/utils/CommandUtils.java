/*
 * Runs a command through the platform shell and collects its standard output lines, standard error
 * lines and exit code into a CommandResult. executeCommand only builds and starts the process.
 * execute drains both streams and waits for it to exit. A failure at any stage ends up as a
 * RuntimeException.
 */
package com.rennero.upgrader.utils;

import static com.rennero.upgrader.utils.TagUtils.LOG_TAG;

import com.rennero.upgrader.models.CommandResult;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public class CommandUtils {

    public static CommandResult executeCommand(String command, String parameter, File directory) {
        return execute(() -> {
            try {
                // The arguments are passed in this order: shell, shell option, command, parameter,
                // then the literal tomcat_running.
                final ProcessBuilder processBuilder = new ProcessBuilder(getShell(), getShellCommandOption(), command, parameter, "tomcat_running");
                // With a null directory, the process inherits the JVM's working directory.
                if(directory != null) {
                    processBuilder.directory(directory);
                }
                return processBuilder.start();
            } catch (IOException e) {
                // This exception is thrown inside the supplier, so execute's catch wraps it a
                // second time.
                throw new RuntimeException(String.format("%s : Encountered error while running command %s", LOG_TAG, command), e);
            }
        });
    }

    private static String getShellCommandOption(){
        return PlatformUtils.windowsPlatform() ? "/C" : "-C";
    }

    private static String getShell(){
        return PlatformUtils.windowsPlatform() ? "CMD" : "/bin/bash";
    }

    private static CommandResult execute(Supplier<Process> executor) {
        try {
            final Process process = executor.get();
            // both streams are read while the command runs, so a full pipe can't block it
            FutureTask<List<String>> error = new FutureTask<>(() -> captureStream(process.getErrorStream()));
            new Thread(error).start();
            // captureStream reads until end of stream, which happens once the process closes its
            // output, so waitFor below follows a full read.
            List<String> output = captureStream(process.getInputStream());
            process.waitFor();
            // error.get blocks until the stderr thread finishes. exitValue is valid only because
            // waitFor has returned.
            return new CommandResult(output, error.get(), process.exitValue());
        } catch (Exception err) {
            throw new RuntimeException(String.format("%s : Encountered error while executing command ", LOG_TAG), err);
        }
    }

    private static List<String> captureStream(InputStream stream) throws IOException {
        try(
        BufferedReader input = new BufferedReader(new InputStreamReader(stream))){
            // Lines are decoded with the platform default charset.
            return input.lines().collect(Collectors.toList());
        }
    }


}
