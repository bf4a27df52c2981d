/*
 * Data holder for an update notice: version, message, address, size and hint title as strings, and
 * a forceUpdate flag.
 */
package com.calravia.data;

import ashy.earl.data.BaseModel;

public class UpdateInfo extends BaseModel {
    @ModelField
    public String version;
    @ModelField
    public String message;
    @ModelField
    public String address;
    @ModelField
    public String apkSize;
    @ModelField
    public String hintTitle;
    @ModelField
    public boolean forceUpdate;
}
