/*
 * Builds a random ID in the 8-4-4-4-12 hyphenated UUID layout, used as a search ID.
 */
package com.norteto.cms.plugin.hikvision.api;

import org.apache.commons.lang3.RandomStringUtils;

public class HikvisionUUID {

  public static String generateUUIDRandom() {
    // Lower-case a-f in the pool are upper-cased later, so every character is 0-9 or A-F. The
    // lower-case letters simply make A-F twice as likely as any single digit.
    char[] chars = "abcdefABCDEF1234567890".toCharArray();
    StringBuilder uuidString = new StringBuilder("");
    uuidString.append(RandomStringUtils.random(8, chars).toUpperCase());
    uuidString.append("-");
    uuidString.append(RandomStringUtils.random(4, chars).toUpperCase());
    uuidString.append("-");
    uuidString.append(RandomStringUtils.random(4, chars).toUpperCase());
    uuidString.append("-");
    uuidString.append(RandomStringUtils.random(4, chars).toUpperCase());
    uuidString.append("-");
    uuidString.append(RandomStringUtils.random(12, chars).toUpperCase());
    return uuidString.toString();
  }
}
