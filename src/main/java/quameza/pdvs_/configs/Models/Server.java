/*
 * Holds one server entry; ServerAdapter shows a filled star when ativo is 1.
 */
package quameza.pdvs_.configs.Models;

public class Server {

   public int id;
   public  String name;
   public String server;
   public int ativo;
}
