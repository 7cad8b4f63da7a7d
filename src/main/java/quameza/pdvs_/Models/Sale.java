/*
 * Serializable sale record holding a nested Product, with helpers that turn a Product into
 * Java-serialized bytes and back.
 */
package quameza.pdvs_.Models;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class Sale implements Serializable{
    public int id;
    public String uuid;
    public String datetime;
    public double price;
    public Product product;
    public int event_id;
    public int operator_id;
    public String payment;
    public int PRODUTO;
    public int impresso;
    public int sync;
    public int type;
    public int store;
    public int sector;
    public int status;
    public String venda;
    public String caixa_uuid;

    public Sale() {
    }

    /**
     * Needs product to be set; a null product throws NullPointerException here.
     */
    @Override
    public String toString() {
        return product.title + " R$: " + price ;
    }

   /**
    * Writes the Product with Java object serialization; on any IOException the trace is printed
    * and null is returned. ler can read the bytes back only while Product's class stays
    * compatible.
    */
   public byte[] makebyte(Product modeldata)
    {
        byte[] object = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(modeldata);
            object = bos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return object;
    }

    /**
     * Reverses makebyte; on an IOException or an unknown class it prints the trace and returns
     * null, and a stored object that is not a Product makes the cast throw ClassCastException.
     */
    public Product ler(byte[] byteArray){
        Object object = null;
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(byteArray);
            ObjectInputStream ois = new ObjectInputStream(bis);
            object = ois.readObject();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return (Product) object;
    }

}
