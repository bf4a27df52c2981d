/*
 * Data holder for a province name, plus city and district each stored as a long id and a name.
 */
package com.calravia.data;

import ashy.earl.data.BaseModel;

public class Location extends BaseModel {
    @ModelField
    public String province;
    @ModelField
    public long cityId;
    @ModelField
    public String city;
    @ModelField
    public long districtId;
    @ModelField
    public String district;
}
