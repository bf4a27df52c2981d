/*
 * Data holder for a user's profile: a long id, names, a male flag, contact fields and an icon
 * string.
 */
package com.calravia.data;

import ashy.earl.data.BaseModel;

public class UserInfo extends BaseModel {
    @ModelField
    public long userId;
    @ModelField
    public String userName;
    @ModelField
    public String nikeName;
    @ModelField
    public String realName;
    @ModelField
    public boolean male;
    @ModelField
    public String email;
    @ModelField
    public String qq;
    @ModelField
    public String mobile;
    @ModelField
    public String icon;
}
