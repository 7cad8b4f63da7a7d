/*
 * Plain record whose constructor fixes id at 1, leaving senha at 0.
 */
package quameza.pdvs_.configs.Models;

public class SuperUser {

    public int id;

    public int senha;


    public SuperUser() {

        this.id = 1;
    }
}
