/*
 * Backs a ListView with a list of RowItem: getCount and getItem read the list directly, and
 * getView fills each row with the item's image, loaded by its stored file name through
 * Util.recuperaFicheroImagen, plus its name and description.
 */
package es.quaroria.icard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

// Pinta cada RowItem con el layout "item": imagen descargada, nombre y descripcion

public class CustomBaseAdapter extends BaseAdapter {

	Context contexto;
	List<RowItem> rowItems;
	Util utl;

	public CustomBaseAdapter(Context contexto, List<RowItem> items) {
		this.contexto = contexto;
		this.rowItems = items;
		utl = new Util(contexto);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are recycled, so the item layout is inflated only when the list hands over no old
		// row; attachToRoot is false because the ListView attaches the row itself.
		if (convertView == null)
			convertView = LayoutInflater.from(contexto).inflate(R.layout.item, parent, false);

		RowItem rowItem = (RowItem) getItem(position);
		((ImageView) convertView.findViewById(R.id.icon)).setImageBitmap(utl.recuperaFicheroImagen(rowItem.getImagen()));
		((TextView) convertView.findViewById(R.id.title)).setText(rowItem.getNombre());
		((TextView) convertView.findViewById(R.id.desc)).setText(rowItem.getDesc());
		return convertView;
	}

	@Override
	public int getCount() {
		return rowItems.size();
	}

	@Override
	public Object getItem(int position) {
		return rowItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the row ID, so an ID shifts whenever the list changes.
		return position;
	}
}
