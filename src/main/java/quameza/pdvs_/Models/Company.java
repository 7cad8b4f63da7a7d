/*
 * Plain holder for a company with a nested Operador; the table field holds the string "companies".
 */
package quameza.pdvs_.Models;

public class Company {
    public String table = "companies";
    public Integer id;
    public String uuid;
    public String name;
    public String address;
    public Operador operador;

}
