/*
 * Keeps the app's session in the default SharedPreferences: the operator, boss, tecnico, event,
 * sector, store, caixa and "pilantra" operator are each stored as a Gson JSON string under its own
 * key, while tipoCaixa, PIN, nfe and valorInicialFichaDupla are stored as ints. The getters parse
 * the stored JSON back and return null when nothing is stored, so callers must check for null.
 * ENCERRAR closes the stored caixa and wipes every key except the event; limpar wipes everything.
 */
package quameza.pdvs_;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;

import quameza.pdvs_.HelpersDB.CaixaHelper;
import quameza.pdvs_.Models.Caixa;
import quameza.pdvs_.Models.Evento;
import quameza.pdvs_.Models.Operador;
import quameza.pdvs_.Models.Sector;
import quameza.pdvs_.Models.Store;

public class Session {
    /**
     * Stays null if the lookup in the constructor throws, because that error is only logged.
     */
    private SharedPreferences prefs;
    Context CONTEXT;

    public Session(Context cntx) {
        try {
            prefs = PreferenceManager.getDefaultSharedPreferences(cntx);
        } catch (Exception e) {
            Log.e("erro", e.getMessage());
        }
        CONTEXT = cntx;
    }

    public void setTipoCaixa(int valor) {
        prefs.edit().putInt("tipoCaixa", valor).apply();
    }

    public int getTipoCaixa() {
        return prefs.getInt("tipoCaixa", 0);
    }

    public void setOperator(Operador o) {
        // Gson writes the whole object. A null operator becomes the text "null", which reads back
        // as null.
        String jsson = new Gson().toJson(o);
        prefs.edit().putString("operador", jsson).apply();
    }

    public Operador OPERADOR() {
        // Gson returns null for the empty default, so an absent key yields null rather than an
        // exception; the other getters behave the same way.
        Operador o = new Gson().fromJson(prefs.getString("operador", ""), Operador.class);
        if (o != null)
            Log.e("Session Operador", o.toString());

        return o;
    }

    public void setBoss(Operador o) {
        String jsson = new Gson().toJson(o);
        prefs.edit().putString("boss", jsson).apply();
    }

    public void setTecnico(Operador o) {
        String jsson = new Gson().toJson(o);
        prefs.edit().putString("tecnico", jsson).apply();
    }

    public Operador BOSS() {
        Operador o = new Gson().fromJson(prefs.getString("boss", ""), Operador.class);
        if (o != null)
            Log.e("Session Boss", o.toString());
        return o;
    }

    public void setEvent(Evento evento) {
        String jsson = new Gson().toJson(evento);
        prefs.edit().putString("evento", jsson).apply();
        Log.e("EVENTO", "EVENDO DEFINIDO:" + evento.title);
    }

    public Evento EVENTO() {
        Evento e = new Gson().fromJson(prefs.getString("evento", ""), Evento.class);
        if (e != null)
            Log.e("Session Evento", e.toString());

        return e;
    }

    public void setSector(Sector s) {
        String jsson = new Gson().toJson(s);
        prefs.edit().putString("sector", jsson).apply();
    }

    public Sector SECTOR() {
        Sector s = new Gson().fromJson(prefs.getString("sector", ""), Sector.class);
        if (s != null)
            Log.e("Session Sector", s.toString());

        return s;
    }

    public void setStore(Store s) {
        String jsson = new Gson().toJson(s);
        prefs.edit().putString("store", jsson).apply();
    }

    public Store STORE() {
        Store s = new Gson().fromJson(prefs.getString("store", ""), Store.class);
        if (s != null)
            Log.e("Session Store", s.toString());

        return s;
    }

    public void setCaixa(Caixa c) {
        String jsson = new Gson().toJson(c);
        prefs.edit().putString("caixa", jsson).apply();
    }

    public void setGolpe(Operador c) {
        String jsson = new Gson().toJson(c);
        prefs.edit().putString("pilantra", jsson).apply();
    }

    public Operador GOLPE() {
        // Unlike the other getters, this one logs nothing.
        return new Gson().fromJson(prefs.getString("pilantra", ""), Operador.class);
    }

    public void LIMPARGOLPE() {
        prefs.edit().remove("pilantra").apply();
    }


    public Caixa CAIXA() {
        Caixa c = new Gson().fromJson(prefs.getString("caixa", ""), Caixa.class);
        if (c != null)
            Log.e("Session Caixa", c.toString());

        return c;
    }

    /**
     * Ends the session. The event is read before the wipe and written back after it, so it is the
     * only value that survives. The stored caixa is closed through CaixaHelper before the clear.
     * Any exception in the try block skips the clear and still falls through to setEvent.
     */
    public void ENCERRAR() {
        Evento e = EVENTO();

        try {
            Caixa c = CAIXA();
            // If no caixa is stored there is none to close, but the keys are still cleared.
            if (c != null) {
                Log.e("caixa uuid", c.uuid);
                new CaixaHelper(CONTEXT).FECHARCAIXA(c.uuid, CONTEXT);
            }
            // commit() writes synchronously, so the clear has finished before setEvent's apply()
            // stores the event again.
            prefs.edit().clear().commit();
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        setEvent(e);

    }

    public void limpar() {
        try {
            // Unlike ENCERRAR, this keeps nothing, not even the event, and closes no caixa.
            prefs.edit().clear().commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setPinPromoter(int pin) {
        prefs.edit().putInt("PIN", pin).apply();
    }

    /**
     * Returns 0 when no PIN was stored, so a stored PIN of 0 can't be told apart from a missing
     * one.
     */
    public int PINPROMOTER() {
        return prefs.getInt("PIN", 0);
    }

    public void setCpfCliente(String cpf) {
        prefs.edit().putString("CPFCLIENTE", cpf).apply();
    }

    public void setNfe(int nfe) {
        prefs.edit().putInt("nfe", nfe).apply();
    }

    public int getNfe() {
        int r = prefs.getInt("nfe", 0);
        Log.e("NFE - session", "" + r);
        return r;
    }

    /**
     * Eleven characters are formatted CPF-style, so "12345678901" becomes "123.456.789-01". Any
     * other non-empty value is sliced as 14 characters CNPJ-style, so "12345678000199" becomes
     * "12.345.678/0001-99".
     */
    public String CPFCLIENTE() {
        String s = prefs.getString("CPFCLIENTE", "");
        if (!"".equals(s)) {
            if (s.length() == 11)
                return s.substring(0, 3) + "." + s.substring(3, 6) + "." + s.substring(6, 9) + "-" + s.substring(9, 11);
            else
                return s.substring(0, 2) + "." + s.substring(2, 5) + "." + s.substring(5, 8) + "/" + s.substring(8, 12) + "-" + s.substring(12, 14);
        } else {
            return "";
        }

    }

    public void setValorInicialFichaDupla(int numero) {
        prefs.edit().putInt("valorInicialFichaDupla", numero).apply();
    }

    public int getValorInicialFichaDupla() {
        return prefs.getInt("valorInicialFichaDupla", 0);
    }

    /**
     * Adds one to the stored value, counting from 0 when the key is absent. For example, 5 becomes
     * 6, and a first call stores 1.
     */
    public void updateFichaDupla() {
        int cont = prefs.getInt("valorInicialFichaDupla", 0);
        cont = cont + 1;
        prefs.edit().putInt("valorInicialFichaDupla", cont).apply();
    }

}
