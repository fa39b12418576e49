/*
 * Gson model of a user in Perfil.usuarios: name and code.
 */
package com.ralsadex.clubmovil;

import com.google.gson.annotations.SerializedName;

public class Usuario {
    @SerializedName("nombre_usuario")
    public String NombreUsuario;
    @SerializedName("codigo_usuario")
    public String CodigoUsuario;
}
