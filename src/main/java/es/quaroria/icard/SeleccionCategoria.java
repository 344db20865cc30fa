/*
 * Shows the categories of a commerce, read from XML passed in the "datosComercio" extra, as up to
 * ten rows added to Layout1. Each row's image carries a tag that onClickCategoria uses to either
 * open the ListaItems activity with the products of that category or open the category's web page.
 * The tapped image turns green, and onResume sets every row image back to red.
 */
package es.quaroria.icard;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SeleccionCategoria extends Activity {
	
	private final String modulo="Prm";
	Global g = Global.getInstance();
	Util utl = new Util(this);

	Element promociones[] = new Element[10];
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.categorias);
		
		// The same XML is forwarded unchanged to ListaItems when a category without a web page is
		// tapped.
		MuestraCategorias(this.getIntent().getStringExtra("datosComercio"));
	}

    /**
     * Reads the CATEGORIA elements under CATEGORIAS and adds one row per category. Any exception,
     * such as a null extra or malformed XML, is swallowed, so the list may stay empty or be only
     * partly built.
     */
    private void MuestraCategorias(String datosComercio){
    	RelativeLayout lyCat;
    	NodeList listaItems;
    	TextView cat;
    	ImageView catImg;
    	
    	try {
	    	listaItems = utl.dameElemento("CATEGORIAS", datosComercio).getElementsByTagName("CATEGORIA");
			
			ViewGroup scv = (ViewGroup) findViewById(R.id.Layout1);
			// Clearing first keeps a rebuild from adding rows next to the old ones.
			scv.removeAllViews();
			
	    	// Only the first ten categories are shown; with three categories, passes 3 to 9 do
	    	// nothing.
	    	for(int i=0;i<10;i++){
	    		if (i < listaItems.getLength()){
		    		lyCat = AnadeLineaCategoria();
		    		cat = (TextView) lyCat.findViewById(R.id.lblCategoria1);
		    		cat.setText(utl.getTagValue("NOMBRE", (Element) listaItems.item(i)));
		    		
		    		catImg = (ImageView) lyCat.findViewById(R.id.btnCategoria);
		    		String web = utl.getTagValue("WEB", (Element) listaItems.item(i));
		    		// "-" in WEB means the category has no web page. The tag gets a two-character
		    		// prefix: a category "Bebidas" without web becomes "N-Bebidas", and one with a
		    		// web page becomes "W-" plus its URL.
		    		if (web.equals("-"))
		    			catImg.setTag("N-" + utl.getTagValue("NOMBRE", (Element) listaItems.item(i)));
		    		else
		    			catImg.setTag("W-" + web);
		    	}
	   		};

	    }
    	catch (Exception exc1){
    	};
    }
    
    /**
     * The row is inflated without a parent and then appended to Layout1, so rows appear in the
     * order the categories are read.
     */
    private RelativeLayout AnadeLineaCategoria(){
    	LayoutInflater inflater = LayoutInflater.from(this);
		RelativeLayout relativeLayout = (RelativeLayout) inflater.inflate(R.layout.categoria, null,false);

		ViewGroup scv = (ViewGroup) findViewById(R.id.Layout1);

		scv.addView(relativeLayout);
		
		return relativeLayout;
    }

    /**
     * Marks the tapped image green, then picks the action from the two-character prefix of its
     * tag, dropping the prefix with substring(2).
     */
    public void onClickCategoria(View v) {
    	utl.AsignaImagen((ImageView) v,R.drawable.verde);
		
    	String tag= v.getTag().toString();
    	if (tag.substring(0, 2).equals("N-")){
	    	tag = tag.substring(2);
	    	Intent i = new Intent("es.quaroria.icard.ListaItems");
	    	i.putExtra("tipoLista", "PRODUCTO");
	    	i.putExtra("categoria", tag);
	    	i.putExtra("datosComercio", getIntent().getStringExtra("datosComercio"));
	    	startActivity(i);
    	}
    	else{
    		tag = tag.substring(2);
    		try { 
    		    // If no activity can handle the URL, startActivity throws and the toast is shown
    		    // instead.
    		    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(tag)); 
    		    startActivity(browserIntent); 
    		} 
    		catch (Exception e) { 
    		          Toast.makeText(this, "No application can handle this request." 
    		              + " Please install a webbrowser",  
    		              Toast.LENGTH_LONG).show(); 
    		    } 
    	}
    }
	@Override
	public void onResume(){
		super.onResume();
		LinearLayout scr = (LinearLayout) findViewById(R.id.Layout1);
		for (int i=0; i<scr.getChildCount(); i++){
			RelativeLayout rly = (RelativeLayout) scr.getChildAt(i);
			for(int j=0;j<rly.getChildCount();j++){
				
				View v = rly.getChildAt(j);
				if (v instanceof ImageView) 
					utl.AsignaImagen((ImageView) v,R.drawable.rojo);
			}
		};
	}
}
