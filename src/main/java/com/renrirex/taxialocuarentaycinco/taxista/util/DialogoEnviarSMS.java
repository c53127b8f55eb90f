/*
 * Untitled dialog in which the driver picks one of four radio options and sends it. Each option
 * maps to a number that is passed to the map activity's enviarSMS, and the dialog then closes.
 */
package com.renrirex.taxialocuarentaycinco.taxista.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioGroup;

import com.renrirex.taxialocuarentaycinco.taxista.Mapa_Cliente;
import com.renrirex.taxialocuarentaycinco.taxista.R;

public class DialogoEnviarSMS extends Dialog {
    Context _context;
    Mapa_Cliente mactivty;
    RadioGroup radioGroup;
    Button btnEnviarMensaje;
    int checkRadioButton;
    /**
     * 100 marks "nothing picked"; the four options yield 5, 10, 15 or 0.
     */
    int tiempo=100;

    public DialogoEnviarSMS(Context context,Mapa_Cliente activity){
    super(context);
        this._context=context;
        mactivty=activity;
    }
    @Override
    protected void onCreate(Bundle savedState){
        super.onCreate(savedState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialogo_mensaje_sms);
        btnEnviarMensaje=(Button) findViewById(R.id.btnEnviarMensaje);
        radioGroup=(RadioGroup) findViewById(R.id.radioGroup);
        btnEnviarMensaje.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkRadioButton=radioGroup.getCheckedRadioButtonId();
                // With no button checked the id is -1, no case matches, and tiempo keeps its
                // value.
                switch(checkRadioButton){
                    case R.id.radio0:
                        tiempo=5;
                        break;
                    case R.id.radio1:
                        tiempo=10;
                        break;
                    case R.id.radio2:
                        tiempo=15;
                        break;
                    case R.id.radio3:
                        tiempo=0;
                        break;
                }
                // Only a real choice sends and dismisses; otherwise the click does nothing and the
                // dialog stays open.
                if(tiempo!=100){
                    mactivty.enviarSMS(tiempo);
                    DialogoEnviarSMS.this.dismiss();
                }
            }
        });

    }
}
