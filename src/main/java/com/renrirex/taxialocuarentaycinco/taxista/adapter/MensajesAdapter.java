/*
 * Feeds a ListView with message rows of two kinds, plain items and separators, both held in one
 * shared list in the order they are added. addSeparatorItem records the index it appends at, and
 * getItemViewType checks that index set so getView can pick between the two layouts. Rows are
 * recycled through a ViewHolder kept as the view's tag, so each row's two text views are looked up
 * once per inflated view. Neither add method calls notifyDataSetChanged.
 */
package com.renrirex.taxialocuarentaycinco.taxista.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renrirex.taxialocuarentaycinco.taxista.R;
import com.renrirex.taxialocuarentaycinco.taxista.bean.MensajesBean;

import java.util.List;
import java.util.TreeSet;

public class MensajesAdapter extends  BaseAdapter {
    private static final int TYPE_ITEM=0;
    private static final int TYPE_SEPARATOR=1;
    private static final int TYPE_MAX_COUNT=TYPE_SEPARATOR +1;
    private LayoutInflater inflater;
    private Activity activity;
    private List<MensajesBean>mensajesList;
    /**
     * Positions of separator rows in mensajesList; any position not in the set is a plain item.
     */
    private TreeSet mSeparatorsSet=new TreeSet();

    public MensajesAdapter(Activity activity, List<MensajesBean>mensajesList){
        this.activity=activity;
        this.mensajesList=mensajesList;
    }
    public void addItem(final MensajesBean item){
       mensajesList.add(item);
    }
    /**
     * Appends the item and marks the new last index as a separator: with three items already
     * listed, the new one sits at index 3, and getItemViewType(3) then returns TYPE_SEPARATOR.
     */
    public void addSeparatorItem(final MensajesBean item){
        mensajesList.add(item);
        //Save the index of the separator
        mSeparatorsSet.add(mensajesList.size()-1);
    }
    @Override
    public int getCount(){
        return mensajesList.size();
    }

    public Object getItem(int i){
        return mensajesList.get(i);
    }
    public long getItemId(int i){
        return i;
    }
    /**
     * There are two types, so the list view only passes getView a recycled view of the same type,
     * which keeps the cached holder matching the layout.
     */
    public int getViewTypeCount(){
        return TYPE_MAX_COUNT;
    }
    public int getItemViewType(int position){
        return mSeparatorsSet.contains(position)?TYPE_SEPARATOR:TYPE_ITEM;
    }
    public View getView(int position, View convertView,ViewGroup viewGroup){
        ViewHolder holder;
        int type=getItemViewType(position);
        if(inflater==null){
            inflater=(LayoutInflater) activity
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        if(convertView==null){
            holder=new ViewHolder();
            // getItemViewType only yields 0 or 1, so one case always runs and convertView is set
            // before findViewById.
            switch(type){
                case TYPE_ITEM:
                    convertView=inflater.inflate(R.layout.item_mensaje_conductor,null);
                    break;
                case TYPE_SEPARATOR:
                    convertView=inflater.inflate(R.layout.item_mensaje_cpanel,null);
                    break;
            }
            holder.mensaje=(TextView) convertView.findViewById(R.id.tv_mensaje);
            holder.tiempo=(TextView)convertView.findViewById(R.id.tv_tiempo);

            convertView.setTag(holder);

        }else{
            holder=(ViewHolder)convertView.getTag();
        }
        MensajesBean mensajes=mensajesList.get(position);
        holder.mensaje.setText(mensajes.getMensaje());
        holder.tiempo.setText(mensajes.getTiempo());


            return convertView;
    }

    static class ViewHolder{
        private TextView mensaje;
        private TextView tiempo;

    }
}
