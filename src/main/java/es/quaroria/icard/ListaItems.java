/*
 * Lists either a shop's promotions or its products from an XML string passed in the Intent.
 * onCreate reads "tipoLista" and "datosComercio" and sets the title from the MSG element. It then
 * collects PROMO items under PROMOCIONES, or the PRODUCTO items under CATALOGO whose CATEGORIA
 * equals the "categoria" extra. Each kept item becomes a RowItem for CustomBaseAdapter, and its ID
 * goes into idItem at the same index. onItemClick turns the tapped position into an ID and opens
 * the promotion or product screen, passing along the whole datosComercio string.
 */
package es.quaroria.icard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ListaItems extends Activity implements
AdapterView.OnItemClickListener {

	ListView listView;
	List<RowItem> rowItems;
	Global g = Global.getInstance();
	Util utl = new Util(this);
	AccesoWS accWS = new AccesoWS(this);

	String datosComercio;
	String tipoLista, idComercio;
	String categoria;
	String[] idItem;
	String[] nombreItem;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.lista_items);
		// "PROMO" selects promotions and any other value selects products. A missing extra makes
		// the equals calls throw.
		tipoLista = getIntent().getStringExtra("tipoLista");		// Tipo de lista: Promos o productos
		datosComercio = getIntent().getStringExtra("datosComercio");

		// If MSG is absent, the title keeps its default and idComercio stays null.
		Element ele = utl.dameElemento("MSG", datosComercio);
		if(ele != null){
			idComercio = utl.getTagValue("ID_COMERCIO", ele);
			if(tipoLista.equals("PROMO")){
				setTitle("Promociones comercio:" + utl.getTagValue("NOMBRE_COMERCIO", ele));
			}else{
				setTitle("Productos comercio:" + utl.getTagValue("NOMBRE_COMERCIO", ele));
			}
		}
		
		NodeList listaItems;
		if(tipoLista.equals("PROMO")){
			Element el1 = utl.dameElemento("PROMOCIONES", datosComercio);
			listaItems = el1.getElementsByTagName("PROMO");
		}else{
			categoria = getIntent().getStringExtra("categoria");
			Element el1 = utl.dameElemento("CATALOGO", datosComercio);
			listaItems = el1.getElementsByTagName("PRODUCTO");
		}
		// Both arrays are sized for every item, but with a category filter only the first j
		// entries are filled. Example: 5 products with 2 matching give 2 rows and idItem[0..1].
		idItem = new String[listaItems.getLength()];
		nombreItem = new String[listaItems.getLength()];
		rowItems = new ArrayList<RowItem>();
		int j=0;
	    for (int i=0; i<listaItems.getLength(); i++){
	    	boolean mostrar=false;
	    	// If reading CATEGORIA throws, mostrar stays false and the item is skipped.
	    	try{
		    	if(tipoLista.equals("PROMO")){
		    		mostrar = true;
		    	}else{
	    			if(utl.getTagValue("CATEGORIA", (Element) listaItems.item(i)).equals(categoria)) {
	    				mostrar = true;
		    		}else{
		    			mostrar = false;
		    		}
		    	}
	    	}catch(Exception e){}
    		if(mostrar) {
		    	RowItem item = new RowItem(utl.getTagValue("IMAGEN_PQ", (Element) listaItems.item(i)), 
	    					utl.getTagValue("NOMBRE", (Element) listaItems.item(i)),
	    					utl.getTagValue("DESC", (Element) listaItems.item(i)));
		    	rowItems.add(item);

		    	// j advances only for kept items, so idItem[j] matches row position j in the
		    	// adapter.
		    	idItem[j] =  utl.getTagValue("ID", (Element) listaItems.item(i));
		    	nombreItem[j] =  utl.getTagValue("NOMBRE", (Element) listaItems.item(i));
		    	j++;
    		}
	    }

		listView = (ListView) findViewById(R.id.list);
		CustomBaseAdapter adapter = new CustomBaseAdapter(this, rowItems);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Eligio un Item: lo mostramos
		try{
			if(tipoLista.equals("PROMO")){
				Intent j = new Intent("es.quaroria.icard.MostrarPromocion");
				j.putExtra("idComercio", idComercio);
				j.putExtra("datosPromos", datosComercio);
				// Relies on idItem being in the same order as rowItems.
				j.putExtra("idPromo", idItem[position]);
				startActivity(j);
			}else{
				Intent j = new Intent("es.quaroria.icard.MostrarProducto");
				j.putExtra("idComercio", idComercio); 
				j.putExtra("datosCatalogo", datosComercio);
				j.putExtra("idProducto", idItem[position]);
				startActivity(j);
			}
		}catch (Exception e){

		}
	}
	
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case 0:
            break;
        case 1:
        	// Any request 1 result other than RESULT_OK closes this list.
        	if (resultCode != RESULT_OK) {
        		finish(); return;
        	}
        	break;
        }
    }
	
}
