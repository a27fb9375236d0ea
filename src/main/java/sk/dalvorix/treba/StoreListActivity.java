/*
 * Lists every store and lets the user add, edit, delete, and show or hide each one. reload queries
 * all Store rows in the background, sorts them with Utils.sortStores, then builds a new adapter on
 * the UI thread and toggles the empty-text view. A row tap or its visible button toggles active,
 * and a long press or the QuickAction edit opens StoreActivity. The QuickAction delete asks for
 * confirmation first. Adds and edits come back through onActivityResult and trigger a reload,
 * delete reloads when its task ends, and a toggle only refreshes the adapter because it changes
 * the shown object in place.
 */
package sk.dalvorix.treba;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

import sk.dalvorix.treba.model.Store;
import sk.dalvorix.treba.util.Utils;

public class StoreListActivity extends AbstractListActivity {
	private ArrayAdapter<Store> adapter;

	private transient List<Store> items = new ArrayList<Store>();
	private ListView lv;

	/**
	 * QuickAction passes these ids back to onItemClick to tell which of the three actions was
	 * chosen.
	 */
	private static final int ID_EDIT = 3;
	private static final int ID_DELETE = 4;
	private static final int ID_CANCEL = 5;
	private ActionItem aiEdit;
	private ActionItem aiDelete;
	private ActionItem aiCancel;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The query runs asynchronously, so the adapter is only set later, in onPostExecute.
		reload();

		lv = getListView();

		AdapterView.OnItemClickListener l = new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> a, View v, int position,
					long id) {
				// position indexes items, the same list object the adapter was built on.
				Store o = items.get(position);
				changeActive(o);
			}

		};
		lv.setOnItemClickListener(l);

		// Returning true consumes the long press, so no normal click follows it.
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> a, View v,
					int position, long id) {
				Store i = items.get(position);
				edit(i);
				return true;
			}
		});

		// QuickAction
		aiEdit = new ActionItem(ID_EDIT, getString(R.string.menuEdit),
				getResources().getDrawable(R.drawable.ic_edit));
		aiDelete = new ActionItem(ID_DELETE, getString(R.string.menuDelete),
				getResources().getDrawable(R.drawable.ic_delete));
		aiCancel = new ActionItem(ID_CANCEL, getString(R.string.menuClose),
				getResources().getDrawable(R.drawable.ic_back));

		getActionBar().setDisplayHomeAsUpEnabled(true);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.store_list, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res;
		switch (item.getItemId()) {
		case android.R.id.home:
			back();
			res = true;
			break;
		case R.id.menuAdd:
			add();
			res = true;
			break;
		default:
			res = super.onOptionsItemSelected(item);
		}
		return res;
	}

	private void back() {
		// Leaving by the up button returns RESULT_OK, while StoreActivity's up returns
		// RESULT_CANCELED.
		setResult(RESULT_OK, null);
		finish();
	}

	private void reload() {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {

				try {
					// items is replaced only if the query succeeds; after an SQLException it keeps
					// its previous contents, which start as an empty list.
					items = getHelper().getStoreDao().queryForAll();

					Utils.sortStores(items);

				} catch (java.sql.SQLException e) {
					e.printStackTrace();
					Log.e("treba_sk", e.getMessage(), e);
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if (items.size() == 0) {
					findViewById(R.id.emptyText).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.emptyText).setVisibility(View.GONE);
				}
				// getView reads from items directly rather than from the adapter, and both refer
				// to the same list.
				adapter = new ArrayAdapter<Store>(StoreListActivity.this,
						R.layout.list_store, items) {

					@Override
					public View getView(int position, View convertView,
							ViewGroup parent) {

						View v = convertView;

						// A view offered for reuse is filled again; a new view is inflated only
						// when none is offered.
						if (v == null) {
							LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							v = vi.inflate(R.layout.list_store, null);
						}

						final Store o = items.get(position);

						if (o != null) {
							TextView tvName = (TextView) v
									.findViewById(R.id.name);
							final ImageButton more = (ImageButton) v
									.findViewById(R.id.btn_more);
							ImageButton visible = (ImageButton) v
									.findViewById(R.id.btn_visible);

							if (tvName != null) {

								// A null or empty name hides the name view instead of showing a
								// blank line.
								if (o.name != null && o.name.length() > 0) {
									tvName.setText(Utils.capitalizeIfLowercase(o.name));
								} else {
									tvName.setVisibility(View.GONE);
								}

							}
							// --- Prepare QuickAction View
							final QuickAction mQuickAction = new QuickAction(
									StoreListActivity.this);

							mQuickAction.addActionItem(aiEdit);
							mQuickAction.addActionItem(aiDelete);
							mQuickAction.addActionItem(aiCancel);

							mQuickAction
									.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {

										@Override
										public void onItemClick(
												QuickAction quickAction,
												int pos, int actionId) {
											// ID_CANCEL has no branch, so choosing it triggers no
											// action here.
											if (actionId == ID_DELETE) {
												showDeleteDialog(o);
											} else if (actionId == ID_EDIT) {
												edit(o);
											}

										}
									});
							if (more != null) {
								more.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										mQuickAction.show(more);

									}
								});
							}
							if (visible != null) {
								// The icon shows the object's current active value, so
								// notifyDataSetChanged after a toggle redraws it.
								if (o.active) {
									visible.setImageResource(R.drawable.ic_visible);
								} else {
									visible.setImageResource(R.drawable.ic_invisible);
								}
								visible.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										changeActive(o);

									}
								});
							}
							if (more != null) {
								more.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										mQuickAction.show(more);
									}
								});
							}
						}

						return v;
					}

				};
				setListAdapter(adapter);

			}
		}.execute();
	}

	/**
	 * Flips the flag on the shared object itself, so the list sees the change without a reload. A
	 * failed update flips it back.
	 */
	private synchronized void changeActive(final Store i) {
		if (i != null) {
			new AsyncTask<Void, Void, Exception>() {

				@Override
				protected Exception doInBackground(Void... params) {
					Exception re = null;

					try {
						// The flag is flipped before update because the DAO writes the object's
						// current fields.
						i.active = !i.active;

						getHelper().getStoreDao().update(i);
					} catch (SQLException e) {
						e.printStackTrace();
						// Not stored, so the row keeps showing the stored state.
						i.active = !i.active;
						re = e;
						Log.e("treba_sk", e.getMessage(), e);
					}

					return re;
				}

				@Override
				protected void onPostExecute(Exception result) {
					if (result != null) {
						Toast.makeText(StoreListActivity.this,
								result.getMessage(), Toast.LENGTH_SHORT).show();
					}
					// The adapter is refreshed in both cases so the icon matches the object's
					// active value, whether flipped or reverted.
					adapter.notifyDataSetChanged();
				}
			}.execute();
		}
	}

	private void showDeleteDialog(final Store i) {
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle(i.name);
		adb.setMessage("" + getString(R.string.msg_delete_confirm, i.name));
		adb.setPositiveButton(getString(R.string.btn_yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Only the yes button deletes; no just closes the dialog.
						delete(i);
					}
				});
		adb.setNegativeButton(getString(R.string.btn_no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		adb.show();
	}

	private synchronized void delete(final Store i) {
		if (i != null) {
			new AsyncTask<Void, Void, Exception>() {

				@Override
				protected Exception doInBackground(Void... params) {
					Exception re = null;

					try {
						getHelper().getStoreDao().delete(i);
					} catch (SQLException e) {
						e.printStackTrace();
						re = e;
						Log.e("treba_sk", e.getMessage(), e);
					}

					return re;
				}

				@Override
				protected void onPostExecute(Exception result) {
					if (result != null) {
						Toast.makeText(StoreListActivity.this,
								result.getMessage(), Toast.LENGTH_SHORT).show();
					}
					// The list reloads even after a failure, so it shows what the database holds.
					reload();
				}
			}.execute();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		// Both add() and edit() use this request code. The list reloads whatever result the editor
		// returned.
		case ActivityUtil.SHOW_STORE:
			reload();

			break;
		default:
			break;
		}
	}

	private void add() {
		Intent intent = new Intent(StoreListActivity.this, StoreActivity.class);

		// Only the list key is sent, so StoreActivity has no item and works in add mode, checking
		// the new name against this list.
		intent.putExtra(ActivityUtil.DATA_EXTRA,
				ActivityUtil.addData(items));

		startActivityForResult(intent, ActivityUtil.SHOW_STORE);

	}

	private void edit(Store item) {
		Intent intent = new Intent(StoreListActivity.this, StoreActivity.class);

		// The item key puts StoreActivity in edit mode, and the list goes along so the name check
		// can skip this store by its id.
		intent.putExtra(ActivityUtil.DATA, ActivityUtil.addData(item));

		intent.putExtra(ActivityUtil.DATA_EXTRA,
				ActivityUtil.addData(items));

		startActivityForResult(intent, ActivityUtil.SHOW_STORE);

	}

}
