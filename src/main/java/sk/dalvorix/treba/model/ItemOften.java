/*
 * ORMLite-mapped row keyed by a generated aid, holding a name, amount and store plus a buiedCount
 * counter; the PROP_ constants name those columns for queries.
 */
package sk.dalvorix.treba.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class ItemOften {

    public static final String PROP_NAME = "name";
    public static final String PROP_AMOUNT = "amount";
    public static final String PROP_STORE = "store";
    public static final String PROP_BUIED_COUNT = "buiedCount";

    @DatabaseField(generatedId = true)
    public Integer aid;

    @DatabaseField
    public String name;

    @DatabaseField
    public String amount;

    @DatabaseField
    public String store;

    /**
     * Primitive int, so a row stores 0 unless a count is set.
     */
    @DatabaseField
    public int buiedCount;
}
