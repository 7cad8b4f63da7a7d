/*
 * Holds a context, a login flag, an operator field and a LoginHelper. getOPERATOR asks LoginHelper
 * for the logged operator on each call and does not read the OPERATOR field.
 */
package quameza.pdvs_;

import android.content.Context;

import quameza.pdvs_.HelpersDB.LoginHelper;
import quameza.pdvs_.Models.Operador;

public class GlobalConfigs {

    Context context;
    public boolean LOGGED = false;
    public Operador OPERATOR;
    LoginHelper loginHelper;

    public GlobalConfigs(Context context) {
        this.context = context;
        this.loginHelper = new LoginHelper(context);
    }

    public Operador getOPERATOR() {
        return this.loginHelper.getLoggedOperator();
    }

    public void setOPERATOR(Operador OPERATOR) {
    }
}
