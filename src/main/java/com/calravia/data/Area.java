/*
 * Data holder for an area's numeric id and name.
 */
package com.calravia.data;

import ashy.earl.data.BaseModel;

public class Area extends BaseModel {
    @ModelField
    public long id;
    @ModelField
    public String name;
}
