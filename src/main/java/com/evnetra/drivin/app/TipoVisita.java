/*
 * Maps visit-type codes, R-prefixed pickups and E-prefixed deliveries, to an action number, a
 * localized name, an icon and pickup checks. Every method either switches on the code or compares
 * it with equals, so unknown codes fall back to 0, an empty string or false, while a null code
 * throws NullPointerException.
 */
package com.evnetra.drivin.app;

import android.content.Context;

/**
 * Códigos de los tipos de visita y utilidades asociadas
 */
public class TipoVisita {

    /**
     * The three same-day pickup codes are treated as one type in every method below.
     */
    public static final String TIPO_RETIRO_SAMEDAY = "RSD";
    public static final String TIPO_RETIRO_SAMEDAY1 = "RSD1";
    public static final String TIPO_RETIRO_SAMEDAY2 = "RSD2";
    public static final String TIPO_RETIRO_MOCHILA = "RML";
    public static final String TIPO_RETIRO_PICKUP = "RPU";
    public static final String TIPO_RETIRO_ROC = "ROC";
    public static final String TIPO_RETIRO_MAD = "RMA";
    public static final String TIPO_RETIRO_ESTANDAR = "RET";
    public static final String TIPO_ENTREGA_PICKUP = "EPU";
    public static final String TIPO_ENTREGA_COD_POD = "ECP";
    public static final String TIPO_ENTREGA_POD = "EPO";
    public static final String TIPO_ENTREGA_TRANSFERENCIA = "ETR";
    public static final String TIPO_ENTREGA_DEVOLUCION = "EDR";
    public static final String TIPO_ENTREGA_ESTANDAR = "ENT";
    public static final String TIPO_ENTREGA_MAD = "EMA";
    public static final String TIPO_ENTREGA_COD = "ECO";

        /**
         * Obtiene el código de acción de acuerdo al tipo
         *
         * @param tipo tipo de la visita
         * @return 103 para entregas COD/POD, 102 para las demás entregas y 0 en otro caso
         */
        public static int findAction(final String tipo) {
        // Pickups and unknown codes both end up with 0.
        int action = 0;
                switch (tipo) {
            // These cases only make the zero result for RET and RMA explicit; other pickup codes
            // reach 0 through the default.
            case TIPO_RETIRO_ESTANDAR:
            case TIPO_RETIRO_MAD:
                break;
            case TIPO_ENTREGA_COD_POD:
            case TIPO_ENTREGA_COD:
            case TIPO_ENTREGA_POD:
                // For example, findAction("ECP") returns 103.
                action = 103;
                break;
            case TIPO_ENTREGA_ESTANDAR:
            case TIPO_ENTREGA_PICKUP:
            case TIPO_ENTREGA_MAD:
            case TIPO_ENTREGA_TRANSFERENCIA:
            case TIPO_ENTREGA_DEVOLUCION:
              // For example, findAction("EDR") returns 102; each E-prefixed code gets either 102
              // or 103.
              action = 102;
            break;
        }
        return action;
    }


  /**
   * Obtiene el nombre de acuerdo al tipo
   *
   * @param tipo tipo de la visita
   * @return el nombre del acuerdo al tipo de la visita
   */
  public static String getNameByVisitType(final String tipo, Context context) {
    // Unknown codes return this empty string.
    String name = "";
    switch (tipo){
      case TIPO_RETIRO_SAMEDAY:
      case TIPO_RETIRO_SAMEDAY1:
      case TIPO_RETIRO_SAMEDAY2:
        // RSD, RSD1 and RSD2 share one label.
        name = context.getString(R.string.pickup_same_day);
        break;
      case TIPO_ENTREGA_COD :
        name = context.getString(R.string.delivery_cod);
        break;
      case TIPO_ENTREGA_COD_POD:
        name = context.getString(R.string.delivery_cod_pod);
        break;
      case TIPO_ENTREGA_DEVOLUCION:
        name = context.getString(R.string.delivery_return_sender);
        break;
      case TIPO_ENTREGA_MAD:
        name = context.getString(R.string.delivery_mad);
        break;
      case TIPO_ENTREGA_ESTANDAR:
        name = context.getString(R.string.delvery_standar);
        break;
      case TIPO_ENTREGA_POD:
        name = context.getString(R.string.delivery_pod);
        break;
      case TIPO_ENTREGA_PICKUP:
        name = context.getString(R.string.delivery_pickup);
        break;
      case TIPO_ENTREGA_TRANSFERENCIA:
        name = context.getString(R.string.delivery_office_comercial);
        break;
      case TIPO_RETIRO_PICKUP:
        name = context.getString(R.string.pickup_pickup);
        break;
      case TIPO_RETIRO_ROC:
        name = context.getString(R.string.pickup_office_commercial);
        break;
      case TIPO_RETIRO_MAD:
        name = context.getString(R.string.pickup_mar);
        break;
      case TIPO_RETIRO_ESTANDAR:
        name = context.getString(R.string.pickup_standar);
        break;
      case TIPO_RETIRO_MOCHILA:
        name = context.getString(R.string.pickup_mochila);
        break;

    }
    return name;
  }

  /**
   * Get image by visit type
   * @param tipo visit type code
   * @return drawable resource id, or 0 for unknown types
   */

  public static int getImageByVisitType(String tipo){

    // 0 marks an unknown code, and callers should test for it before using it as a drawable.
    int idImage = 0;
    switch (tipo){
      case TIPO_RETIRO_MOCHILA:
      case TIPO_RETIRO_ESTANDAR:
      case TIPO_RETIRO_PICKUP:
      case TIPO_RETIRO_ROC:
      case TIPO_RETIRO_SAMEDAY:
      case TIPO_RETIRO_SAMEDAY1:
      case TIPO_RETIRO_SAMEDAY2:
        // Every pickup except RMA shares the standard pickup icon.
        idImage = R.drawable.iccxp_retiro_estandar;
        break;
      case TIPO_RETIRO_MAD:
        idImage = R.drawable.iccxp_retiro_mar;
        break;
      case TIPO_ENTREGA_ESTANDAR:
        idImage = R.drawable.iccxp_entrega_estandar;
        break;
      case TIPO_ENTREGA_TRANSFERENCIA:
      case TIPO_ENTREGA_PICKUP:
        // ETR and EPU share the transfer icon.
        idImage = R.drawable.iccxp_entrega_transferencia;
        break;
      case TIPO_ENTREGA_POD:
        idImage = R.drawable.iccxp_entrega_pod;
        break;
      case TIPO_ENTREGA_MAD:
        idImage = R.drawable.iccxp_entrega_mad;
        break;
      case TIPO_ENTREGA_DEVOLUCION:
        idImage = R.drawable.iccxp_entrega_devolucion;
        break;
      case TIPO_ENTREGA_COD_POD:
        idImage = R.drawable.iccxp_entrega_cod_pod;
        break;
      case TIPO_ENTREGA_COD:
        idImage = R.drawable.iccxp_entrega_cod;
        break;

    }
    return idImage;
  }

  public static boolean checkIsRetiro(String mTipo){
    // True for exactly the eight R-prefixed constants; for example "RSD2" gives true and "ENT"
    // gives false.
    return (mTipo.equals(TIPO_RETIRO_ESTANDAR)|| mTipo.equals(TIPO_RETIRO_MAD) ||
        mTipo.equals(TIPO_RETIRO_ROC) ||
        mTipo.equals(TIPO_RETIRO_PICKUP) ||
        mTipo.equals(TIPO_RETIRO_MOCHILA) ||
        mTipo.equals(TIPO_RETIRO_SAMEDAY) ||
        mTipo.equals(TIPO_RETIRO_SAMEDAY1) ||
        mTipo.equals(TIPO_RETIRO_SAMEDAY2));
  }

  public static boolean isRetiroMochila(String mTipo){
    // Only the backpack pickup code "RML" matches.
    return mTipo.equals(TIPO_RETIRO_MOCHILA);
  }

  public static boolean isRetiroSDD(String mTipo){
    // Covers all three same-day variants, so "RSD1" gives true and "RET" gives false.
    return mTipo.equals(TIPO_RETIRO_SAMEDAY) ||
        mTipo.equals(TIPO_RETIRO_SAMEDAY1) ||
        mTipo.equals(TIPO_RETIRO_SAMEDAY2);
  }



}
