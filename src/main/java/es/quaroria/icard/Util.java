/*
 * Helpers shared by the screens, holding the Context they were built with. They do four kinds of
 * work: parse XML replies (dameElemento finds an element and getTagValue reads its text); plain
 * HTTP GET; storing the user and password in a private file; and managing image files under
 * iCard/imagenes on external storage. The image methods that write, read or delete a file first
 * check, through dentroDeDirectorio, that the resolved path stays inside that folder. Most
 * failures are swallowed and turned into null, an empty string or a toast, so callers must check
 * what they get back.
 */
package es.quaroria.icard;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public final class Util {

	private Context contexto;
	
	public Util(Context con){
		contexto=con;
	}
	
	private boolean dentroDeDirectorio(File directorio, File f) {
		try {
			// The separator is appended so that a sibling such as ".../imagenesX" doesn't pass the
			// prefix test. Canonical paths resolve "..": the name "../a.png" ends up in iCard,
			// outside imagenes, and returns false. Any I/O error also counts as outside.
			String base = directorio.getCanonicalPath() + File.separator;
			return f.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Parses the whole XML string on every call and returns the first element with the given tag
	 * anywhere in the document. It returns null if there is no such tag, if the text can't be
	 * parsed, or if xml is null.
	 */
	public Element dameElemento(String elemento, String xml) {

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		Document doc = null;
		Element msg = null;

		try {
			 DocumentBuilder db = dbf.newDocumentBuilder();
			 doc = db.parse(new InputSource(new ByteArrayInputStream(xml.getBytes("utf-8"))));
			 doc.getDocumentElement().normalize();
			 NodeList nodos = doc.getElementsByTagName(elemento);
	
			 if (nodos.getLength()>0) {
				 msg = (Element) nodos.item(0);
				 if (msg.getNodeType() != Node.ELEMENT_NODE)  {
					 msg=null;
				 }
			 }
		} catch(ParserConfigurationException pce) {
		     return(null);
		} catch(Exception ex) {
		     return(null);
		}
		return(msg);
	}
	
	/**
	 * Returns the text of the first child of the first matching tag: for
	 * <NOMBRE_COMERCIO>Bar</NOMBRE_COMERCIO> it returns "Bar". A missing tag or an empty one such
	 * as <X/> causes an exception, which is swallowed, so the result is "".
	 */
	public String getTagValue(String tag, Element elemento) {
		
		String s="";
		try{
		   NodeList etiquetas = elemento.getElementsByTagName(tag); 
		   Node valor = etiquetas.item(0).getChildNodes().item(0);
		   s=valor.getNodeValue();
		}catch(Exception ex){}
		return s;		 
	 } 		
	
	/**
	 * Sends a GET that follows redirects. It returns the body stream only for HTTP 200 and null
	 * for any other status. Any failure while connecting becomes a plain "Error connecting"
	 * IOException.
	 */
	public InputStream OpenHttpConnection(String urlString) throws IOException {
		
		InputStream in = null;
		int response = -1;
		URL url = new URL(urlString); 
		URLConnection conn = url.openConnection(); 
		   
		if (!(conn instanceof HttpURLConnection))                     
		    throw new IOException("Not an HTTP connection");
		
		try{
			HttpURLConnection httpConn = (HttpURLConnection) conn;
			httpConn.setAllowUserInteraction(false);
			httpConn.setInstanceFollowRedirects(true);
			httpConn.setRequestMethod("GET");
			httpConn.connect();
			response = httpConn.getResponseCode();                 
			if (response == HttpURLConnection.HTTP_OK) {
				in = httpConn.getInputStream();                                 
			}
		} catch (Exception ex){
			throw new IOException("Error connecting");             
		}
		return in;
	}
	
	/**
	 * Escapes only spaces and plus signs for use in a URL: "a b+c" becomes "a%20b%2Bc". Every
	 * other character is left as it is.
	 */
	public String acondiciona(String texto){
	String salida=texto;
	
	   salida=salida.replace(" ", "%20");
	   salida=salida.replace("+", "%2B");
	   
	   return salida;
	}
	
	/**
	 * Maps each file name in the image folder to false; the map is empty if the folder doesn't
	 * exist.
	 */
	public Hashtable<String,Boolean> dameListaImagenes(){
		Hashtable<String,Boolean> lista=new Hashtable<String,Boolean>();
		
		File sdCard = Environment.getExternalStorageDirectory();
	    File directorio = new File(sdCard.getAbsolutePath() + "/iCard/imagenes");
	    
        if (directorio.exists()){
        	for (int i=0; i< directorio.list().length;i++){
        		lista.put(directorio.list()[i], false);
        	}
            return(lista);
        }else{
           	return(lista);
        }		
	}
	
    /**
     * Reads "user/password/" from the private registro.dat, one character at a time. "ana/clave/"
     * gives {"ana","clave"}. Reading stops at end of file or at a NUL character. The result is
     * valid only when the second '/' is reached.
     */
    public String[] obtenerDatosUsuario() {
    	String[] leido=new String[]{"",""};
    	
        try {
              int paso=1;
              FileInputStream fIn = contexto.getApplicationContext().openFileInput("registro.dat");
              InputStreamReader iSR = new InputStreamReader(fIn);
              
              for(int charRead;(charRead = iSR.read())>0;) {
                    
                    if((char)charRead=='/') {
                          if (paso==1) {paso=2;}
                          else {
                              fIn.close(); 
                              return leido;      
                          }    
                     }else{
                              if (paso==1) {
                                 leido[0]=leido[0]+(char)charRead;              
                              }else{
                                 leido[1]=leido[1]+(char)charRead;              
                              }
                          }                         
               }
              fIn.close();
              // Without the closing '/' the data is not valid
              leido[0]="";
        }catch(IOException e) {
        	
              leido[0]="";
        }
        return leido; 
    }	

    /**
     * Writes registro.dat as obtenerDatosUsuario reads it: "user/password/". Errors are only
     * printed.
     */
    public void guardarDatosUsuario(String usuario, String password) {
        try {
              FileOutputStream fOut = contexto.getApplicationContext().openFileOutput("registro.dat", Context.MODE_PRIVATE);
              fOut.write((usuario + "/" + password + "/").getBytes("utf-8"));
              fOut.close();
        }catch(IOException e) {
              e.printStackTrace();
        }
    }

    /**
     * Sends the text to one app (ACTION_SEND, text/plain). If it can't be started, the ".Error:2"
     * toast is shown.
     */
    public void compartir(String paquete, String texto) {
        try {
              Intent i = new Intent(Intent.ACTION_SEND);
              i.setType("text/plain");
              i.setPackage(paquete);
              i.putExtra(Intent.EXTRA_TEXT, texto);
              contexto.startActivity(i);
        }catch(Exception e) {
              Toast.makeText(contexto, ".Error:2", Toast.LENGTH_LONG).show();
        }
    }
    
	/**
	 * Replaces any existing file of that name with the full contents of the stream, copied in
	 * 1024-byte chunks. Names that resolve outside the image folder are ignored. The input stream
	 * is left open for the caller to close. Errors are only printed.
	 */
	public void grabaFicheroImagen(String nombre , InputStream imagen){
		
		File sdCard = Environment.getExternalStorageDirectory();
	    File directorio = new File(sdCard.getAbsolutePath() + "/iCard");
	    directorio.mkdirs();
	    
	    File directorio1 = new File(sdCard.getAbsolutePath() + "/iCard/imagenes");
	    directorio1.mkdirs(); 	    
	   
	    File f = new File(directorio1, nombre);
	    if (!dentroDeDirectorio(directorio1, f)) return;
	    f.delete(); 
	    
	    try {
	    	    FileOutputStream fout = new FileOutputStream(f);
	    	    try{
	    	    	 byte[] buffer = new byte[1024];
	    	         int read = 0;
	    	         while ((read = imagen.read(buffer)) != -1) {
	    	        	 fout.write(buffer, 0, read);
	    	         }
	    	    	 fout.flush();
	    	    	 
	    	    } catch (Exception e) {
	    	    	 e.printStackTrace();
	    	    	 fout.close();	    	    	 
	    	    } finally {
	    	    	 fout.close();
	    	    }
	    } catch (FileNotFoundException e) {
	    	    e.printStackTrace();
	    } catch (Exception e) {e.printStackTrace();
        }	
	} 
    
	/**
	 * Returns null when the name resolves outside the folder, the file is missing, or it can't be
	 * decoded. A file that decodes to null, or fails with any error other than not-found, is
	 * deleted.
	 */
	public Bitmap recuperaFicheroImagen(String nombre){
		
		File sdCard = Environment.getExternalStorageDirectory();
	    File directorio = new File(sdCard.getAbsolutePath() + "/iCard");
	    directorio.mkdirs();
	    
	    File directorio1 = new File(sdCard.getAbsolutePath() + "/iCard/imagenes");
	    directorio1.mkdirs(); 	    
	   
	    File f = new File(directorio1, nombre);
	    
	    try{
	        if (!dentroDeDirectorio(directorio1, f)) return null;
	        FileInputStream fin=new FileInputStream(f);	    	
	        Bitmap bitmap = BitmapFactory.decodeStream(fin);
	        if (bitmap==null) borraFicheroImagen(nombre); 
	        fin.close();     
	        return(bitmap);
	        
	    } catch (FileNotFoundException e) {
	    	
	    	e.printStackTrace();
	    } catch (Exception e) {
	    	borraFicheroImagen(nombre);
	    	e.printStackTrace();
	    } 
	    return null;	    
	}	
	
	/**
	 * Builds the path string only: it creates no folders and makes no checks.
	 */
	public String damePathFicheroImagen(String nombre) {
        
		File sdCard = Environment.getExternalStorageDirectory();	   
		StringBuilder imagenPath=new StringBuilder(sdCard.getAbsolutePath()+"/iCard/imagenes/"+nombre);
	    return (imagenPath.toString());		
	}	
	
	/**
	 * Creates the iCard and imagenes folders if needed and returns the File whether or not it
	 * exists.
	 */
	public File dameFileFicheroImagen(String nombre) {
        
		File sdCard = Environment.getExternalStorageDirectory();
		File directorio = new File(sdCard.getAbsolutePath() + "/iCard");
		directorio.mkdirs();
	    
		File directorio1 = new File(sdCard.getAbsolutePath() + "/iCard/imagenes");
		directorio1.mkdirs(); 	    
	   
	    File f = new File(directorio1, nombre);
	    return (f);		
	}	
	
	public void borraFicheroImagen(String nombre) {
	    
		File sdCard = Environment.getExternalStorageDirectory();	   
		File directorio1 = new File(sdCard.getAbsolutePath() + "/iCard/imagenes");
		directorio1.mkdirs(); 	    
	    File f = new File(directorio1, nombre);
	    
	    // Deletes only when the name resolves inside the image folder; a file that doesn't exist
	    // is simply left alone.
	    if (dentroDeDirectorio(directorio1, f)) {
	    	f.delete();
	    }
	}		

    public void AsignaImagen(ImageView img, int recurso) {
        // Decode the resource at half resolution
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A sample size of 2 halves each dimension before any density scaling, so a 200×100 source
        // decodes to 100×50.
        options.inSampleSize = 2;
        Bitmap preview = BitmapFactory.decodeResource(contexto.getResources(), recurso, options);
        
        img.setImageBitmap(preview);	    	
    }  		
}
