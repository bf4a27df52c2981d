/*
 * Data holder for a single hotword title string.
 */
package com.calravia.data;

import ashy.earl.data.BaseModel;

public class Hotword extends BaseModel {
    @ModelField
    public String title;
}
