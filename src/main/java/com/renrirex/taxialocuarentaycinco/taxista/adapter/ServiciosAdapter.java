/*
 * Binds a list of service history records to a ListView, one row layout per record. getView
 * inflates a row only when the list view offers no recycled view. It caches the row's five text
 * views in a ViewHolder stored as the tag, then fills them from the record at that position.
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
import com.renrirex.taxialocuarentaycinco.taxista.bean.ServicioBean;

import java.util.List;

public class ServiciosAdapter extends BaseAdapter {

    private Activity activity;
    private LayoutInflater inflater;
    private List<ServicioBean> servicioList;

    public ServiciosAdapter(Activity activity, List<ServicioBean> servicioList) {
        this.activity = activity;
        this.servicioList = servicioList;
    }

    @Override
    public int getCount() {
        return servicioList.size();
    }

    @Override
    public Object getItem(int i) {
        return servicioList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row position doubles as its id, so ids only stay stable while the list order is
        // unchanged.
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // The inflater is fetched from the activity on the first getView call and kept for later
        // rows.
        if (inflater == null) {
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        if (view == null) {
            holder = new ViewHolder();

            view = inflater.inflate(R.layout.item_historial_servicio, null);
            holder.tvCliente = (TextView) view.findViewById(R.id.tvCliente);
            holder.tvZona = (TextView) view.findViewById(R.id.tvZona);
            holder.tvReferencia = (TextView) view.findViewById(R.id.tvReferencia);
            holder.tvFechaHora = (TextView) view.findViewById(R.id.tvFechaHora);
            holder.tvCosto = (TextView) view.findViewById(R.id.tvCosto);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // Every row is rebound here, recycled or not, so a reused view never keeps the previous
        // record's text. Client, origin, reference and date are trimmed of surrounding whitespace;
        // the cost is shown as given.
        ServicioBean servicio = servicioList.get(position);
        holder.tvCliente.setText(servicio.getCliente().trim());
        holder.tvZona.setText(servicio.getOrigen().trim());
        holder.tvReferencia.setText(servicio.getReferencia().trim());
        holder.tvFechaHora.setText(servicio.getFecha().trim());
        holder.tvCosto.setText(servicio.getCosto());

        return view;
    }

    static class ViewHolder {
        private TextView tvCliente;
        private TextView tvZona;
        private TextView tvReferencia;
        private TextView tvFechaHora;
        private TextView tvCosto;
    }

}
