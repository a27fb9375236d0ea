/*
 * ORMLite-mapped key/value row with a generated aid. AC_NAME and AC_STORE are key values; the
 * delete services remove all rows whose key matches one.
 */
package sk.dalvorix.treba.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class KeyValue {

    public static final String PROP_KEY = "key";
    public static final String PROP_VALUE = "value";

    public static final String AC_NAME = "autoCompleteName";
    public static final String AC_STORE = "autoCompleteStore";

    @DatabaseField(generatedId = true)
    public Integer aid;

    @DatabaseField
    public String key;

    @DatabaseField
    public String value;


}
