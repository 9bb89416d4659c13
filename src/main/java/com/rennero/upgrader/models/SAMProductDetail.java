/*
 * Holds one product entry from SAM version data: its name, code, compatible and minimum versions,
 * download path and file hash.
 */
package com.rennero.upgrader.models;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class SAMProductDetail {
  private String product;
  private String productCode;
  private String compatibleVersion;
  private String minimumVersion;
  private String downloadPath;
  private String fileHash;

  /**
   * Maps SAM's snake_case keys to the fields; a key missing from the map leaves its field null.
   */
  public SAMProductDetail(Map<String, String> item) {
    this(item.get("product"), item.get("pcode"), item.get("compatible_version"), item.get("minimum_version"),
        item.get("download_path"), item.get("file_hash"));
  }
}
