/*
 * Gson target for the data part of the expo status reply.
 */
package com.tapsdk.tapad.model.entities;

import java.util.List;

public class AdExpoResult {
    public List<AdExpoInfo> expoInfoList;
}
