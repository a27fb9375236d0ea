package sk.dalvorix.treba.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of captioned sections. Each section takes one header row, from getHeaderView, followed
 * by the rows of its adapter. Header rows are not clickable.
 */
public abstract class SectionedAdapter extends BaseAdapter {

	private static final int TYPE_HEADER = 0;

	private final List<String> captions = new ArrayList<String>();
	private final List<Adapter> adapters = new ArrayList<Adapter>();

	protected abstract View getHeaderView(String caption, int index, View convertView, ViewGroup parent);

	public void addSection(String caption, Adapter adapter) {
		captions.add(caption);
		adapters.add(adapter);
	}

	public int getCount() {
		int total = 0;
		for (Adapter adapter : adapters) {
			total += adapter.getCount() + 1;
		}
		return total;
	}

	/**
	 * The section that holds the row and the row within it, 0 being the section's header; null
	 * past the last row.
	 */
	private int[] locate(int position) {
		for (int i = 0; i < adapters.size(); i++) {
			int rows = adapters.get(i).getCount() + 1;
			if (position < rows) {
				return new int[] { i, position };
			}
			position -= rows;
		}
		return null;
	}

	/**
	 * The header row of a section gives its caption, any other row the item of its adapter.
	 */
	public Object getItem(int position) {
		int[] at = locate(position);
		if (at == null) {
			return null;
		}
		return at[1] == 0 ? captions.get(at[0]) : adapters.get(at[0]).getItem(at[1] - 1);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		int total = 1;
		for (Adapter adapter : adapters) {
			total += adapter.getViewTypeCount();
		}
		return total;
	}

	@Override
	public int getItemViewType(int position) {
		int[] at = locate(position);
		if (at == null) {
			return IGNORE_ITEM_VIEW_TYPE;
		}
		if (at[1] == 0) {
			return TYPE_HEADER;
		}
		int typeOffset = TYPE_HEADER + 1;
		for (int i = 0; i < at[0]; i++) {
			typeOffset += adapters.get(i).getViewTypeCount();
		}
		return typeOffset + adapters.get(at[0]).getItemViewType(at[1] - 1);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return getItemViewType(position) != TYPE_HEADER;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		int[] at = locate(position);
		if (at == null) {
			return null;
		}
		return at[1] == 0 ? getHeaderView(captions.get(at[0]), at[0], convertView, parent)
				: adapters.get(at[0]).getView(at[1] - 1, convertView, parent);
	}
}
