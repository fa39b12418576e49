package com.ralsadex.clubmovil;

import java.util.UUID;

/**
 * Connection and device settings, shared through MainActivity.param.
 */
public class Parametros {

    public String URL = "";
    public String User = "";
    public String Password = "";
    public String Token = "";
    public String localPassword = "";
    public String DeviceName = "";
    String PrinterBT = "";
    public boolean BiometricsAuth = false;
    private String uuid = "";

    private String RandomSecretKey = "";

    public String getNewUUID() {

        String uuid = UUID.randomUUID().toString().toUpperCase();
        // The format is "clubnt." followed by an upper-case random UUID.
        return "clubnt." + uuid;
    }

    //Genera el UUID la primera vez y luego devuelve siempre el mismo
    public String getUUID() {

        // Created on the first call and then kept for the life of this object.
        if (uuid.equals("")) uuid = getNewUUID();

        return uuid;
    }

    public String getRandomSecretKey() {

        //Si no hay clave asignada se usa la fecha actual
        if (RandomSecretKey.equals("")) {
            // The fallback value changes each day, in yyyyMMdd form.
            return Utils.getCurrentDate("yyyyMMdd");
        }
        else {
            return RandomSecretKey;
        }
    }

    public void setRandomSecretKey(String newKey) {
        RandomSecretKey = newKey;
    }

    public String getCredentials() {

        String key = "";

        return key;
    }
}
