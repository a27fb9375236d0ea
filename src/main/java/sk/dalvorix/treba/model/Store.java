/*
 * ORMLite-mapped store row with a generated id, a name, coordinates and an active flag. lat and
 * lon are boxed Doubles, so they can be null when no location is stored.
 */
package sk.dalvorix.treba.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class Store {
    public static final String PROP_NAME = "name";
    public static final String PROP_LAT = "lat";
    public static final String PROP_LON = "lon";
    public static final String PROP_ACTIVE = "active";

    @DatabaseField(generatedId = true)
    public Integer id;

    @DatabaseField
    public String name;

    @DatabaseField
    public Double lat;

    @DatabaseField
    public Double lon;

    @DatabaseField
    public boolean active;

}
