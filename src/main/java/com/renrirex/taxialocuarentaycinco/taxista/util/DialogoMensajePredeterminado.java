/*
 * Untitled dialog that offers preset reply texts as radio buttons. On send, the checked button's
 * label is copied into the static MensajeRecibido.mensaje_respuesta and the activity's
 * enviarRespuesta is called. With nothing checked, a toast asks for a choice instead. The dialog
 * does not close itself after sending.
 */
package com.renrirex.taxialocuarentaycinco.taxista.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.renrirex.taxialocuarentaycinco.taxista.MensajeRecibido;
import com.renrirex.taxialocuarentaycinco.taxista.R;

public class DialogoMensajePredeterminado extends Dialog{
    private RadioGroup rgrp_opc_pred;
    private Button btn_enviar;
    Context _context;
    MensajeRecibido mActivty;
    public DialogoMensajePredeterminado(){
        super(null);
    }
    public DialogoMensajePredeterminado(Context context, MensajeRecibido activity){
        super(context);
        this._context=context;
        mActivty=activity;

    }
    @Override
    protected void onCreate(Bundle savedState){
        super.onCreate(savedState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialogo_mensaje_predeterminado);
        rgrp_opc_pred=(RadioGroup)findViewById(R.id.rgrp_opc_pred);

        btn_enviar=(Button)findViewById(R.id.btn_enviar);
        btn_enviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int opcion=rgrp_opc_pred.getCheckedRadioButtonId();
                Log.d("debugg",""+opcion);
                // getCheckedRadioButtonId returns -1 when nothing is checked, and generated view
                // ids are positive, so this test tells a choice from none.
                if(opcion>0){
                    RadioButton rbtn = (RadioButton) findViewById(opcion);
                    String txt = (String) rbtn.getText();
                    // The reply text is passed only through this static field, which is set before
                    // enviarRespuesta is called.
                    MensajeRecibido.mensaje_respuesta=txt;
                    mActivty.enviarRespuesta();


                }else{
                    Toast.makeText(_context,"Seleccione una opcion",Toast.LENGTH_LONG).show();
                }

            }
        });

    }
}
