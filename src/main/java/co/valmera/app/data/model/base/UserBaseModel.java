/*
 * Plain user record with public mutable fields: id, contact details, profile text and an integer
 * type.
 */
package co.valmera.app.data.model.base;

public class UserBaseModel {
    public int id;
    public String name;
    public String email;
    public String mobile;
    public String imageUrl;
    public String dob;
    public String bio;
    public int type;
}
