/*
 * Picks the server address from the stored server list: the last entry whose ativo is 1 wins, and
 * URL stays empty when none is.
 */
package quameza.pdvs_.util;

import android.content.Context;

import java.util.List;

import quameza.pdvs_.configs.Models.Server;
import quameza.pdvs_.configs.helpers.ServerHelper;

public class BaseUrl {
    public String URL = "";
    ServerHelper sh;
    public BaseUrl(Context ctx){
        sh = new ServerHelper(ctx);
        List<Server> lista = sh.lista();
        for (Server s : lista){
            if(s.ativo == 1){
                URL  = s.server;
            }
        }
    }
}
