/*
 * Shows the user name, the string passed in the "id" extra and a QR code of that same string sized
 * to the screen, with a seconds countdown below them. Buttons open other screens by intent action.
 */
package es.quaroria.icard;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import es.quaroria.generateqrcode.GeneradorQR;

public class Mostrar_ID extends Activity {

	private final String modulo="Puntos";
	Util utl=new Util(this);
	Global g=Global.getInstance();
	
	GeneradorQR genQR=new GeneradorQR();
	TextView mTextField;
	String datosRegistro;
	CountDownTimer cuentaAtras;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState );
		setContentView(R.layout.mostrar_id );

		mTextField = (TextView) findViewById(R.id.Usuario);
		mTextField.setText(g.getUsuario());
		// mTextField is reused for each label, so after onCreate it points at the countdown view,
		// which the timer updates.
		mTextField = (TextView) findViewById(R.id.device);
		mTextField.setText(getIntent().getStringExtra("id"));
	        

		mTextField = (TextView) findViewById(R.id.Cuenta);
		// Counts about 9999 seconds in one-second ticks; e.g. 9998500 ms left shows "9998".
		cuentaAtras = new CountDownTimer(9999000, 1000) {

		     public void onTick(long millisUntilFinished) {
		         mTextField.setText(Integer.toString((int)(millisUntilFinished / 1000)));
		     }

		     public void onFinish() {
		         mTextField.setText("done!");
		     }
		  }.start();
		
		// Any failure leaves the QR image empty while the rest of the screen still shows.
		try{
	        WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
	        Display display = manager.getDefaultDisplay();
	        // Revisar esto con las futuras versiones de la API.
	        int anchoPantalla = display.getWidth();
	        int altoPantalla = display.getHeight();        
	        int lado=0;
	        
	        // The QR side is three quarters of the shorter screen edge, e.g. 720x1280 gives 540
	        // pixels, so it fits in either orientation.
	        if(anchoPantalla<altoPantalla)
	        	lado=anchoPantalla;
	        else
	        	lado=altoPantalla;
			lado=lado*3/4;
			
	        Bitmap bmp=genQR.DameImagenQR(getIntent().getStringExtra("id"),lado);
            ImageView myImage =(ImageView) findViewById(R.id.imageQR);
            myImage.setImageBitmap(bmp);				
		
        }catch(Exception e){	
        }
	}  

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// La cuenta atrás no sigue con la pantalla cerrada.
		cuentaAtras.cancel();
	}

	public void device_click(View v) 
	{
		try{	 	
		Intent i = new Intent("es.quaroria.MostrarID");
		startActivity(i);
		}catch(Exception e){			
		}
	}		   
	
    public void onClickRegistro(View v)
    {
    	try{
    		Intent i = new Intent("es.quaroria.icard.NuevoRegistro");
    		this.startActivity(i);
    	}catch(Exception e){
    		Toast.makeText(this, ".Error:2", Toast.LENGTH_LONG).show();   		
    	}
	}    

	
}
