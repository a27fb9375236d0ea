/*
 * ORMLite-mapped row for one list entry; the generated aid is the primary key, while id is a
 * separate string column. The PROP_ constants name columns for query builders, and equals and
 * hashCode compare by aid once both objects have one.
 */
package sk.dalvorix.treba.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable
public class Item {

    public static final String PROP_ID = "id";
    public static final String PROP_BUIED = "buied";
    public static final String PROP_IN_CART = "inCart";
    public static final String PROP_STAR2 = "star2";
    public static final String PROP_IS_CHANGED = "isChanged";
    public static final String PROP_REMINDER = "reminder";

    @DatabaseField
    public String id;

    /**
     * Filled in by the database on insert, so a new, unsaved Item has a null aid and equality
     * falls back to identity.
     */
    @DatabaseField(generatedId = true)
    public Integer aid;

    @DatabaseField
    public String userId;

    @DatabaseField
    public String name;

    @DatabaseField
    public String amount;

    @DatabaseField
    public String store;

    @DatabaseField
    public boolean buied;

    @DatabaseField
    public boolean inCart;

    @DatabaseField
    public boolean star2;

    @DatabaseField
    public boolean isShared;

    @DatabaseField
    public boolean isChanged;

    @DatabaseField
    public Date reminder;

    @Override
    public boolean equals(Object o) {
        if (o instanceof Item) {
            Item other = (Item) o;
            // Two unsaved items, or one saved and one not, are equal only when they are the same
            // instance.
            if (other.aid != null && this.aid != null) {
                return other.aid.equals(this.aid);
            } else {
                return super.equals(o);
            }
        } else {
            return super.equals(o);
        }
    }

    /** Matches equals: items with the same aid hash alike, others by instance. */
    @Override
    public int hashCode() {
        return aid != null ? aid.hashCode() : super.hashCode();
    }

}
