/*
 * Describes the two upgradable products, each with a lookup name, archive file name, version path
 * relative to a server URL, product code and auto-upgrade flag; Lombok generates the getters and
 * the all-fields constructor.
 */
package com.rennero.upgrader.models;

import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum Product {
  TFA(
      "tfa",
      "tfa.tar.gz",
      "tfa/api/version",
      "715-01.0",
      true),
  SMARTREPORT(
      "smartreport",
      "cp_sr_service.tar.gz",
      "smartreport/version",
      "806-01.0",
      true);

  private final String name;
  private final String artifactName;
  private final String versionUrlPath;
  private final String productCode;
  private final Boolean autoUpgradeCompatible;

  /**
   * Matching is case-insensitive, so "TFA" and "tfa" both give TFA; a null or unknown name matches
   * nothing and throws IllegalArgumentException.
   */
  public static Product fromName(String productName) {
    return Stream.of(values())
        .filter(product -> product.getName().equalsIgnoreCase(productName))
        .findFirst()
        .orElseThrow(() ->
            new IllegalArgumentException(
                String.format("%s : Not supporting upgrade for this product %s",
                    "[WEBAPP-UPGRADER]", productName)));
  }

  /**
   * Joins with exactly one slash and trims nothing: "srv" gives "srv/tfa/api/version", while
   * "srv/" gives "srv//tfa/api/version".
   */
  public String versionUrl(String serverURL) {
    return String.format("%s/%s", serverURL, versionUrlPath);
  }
}
