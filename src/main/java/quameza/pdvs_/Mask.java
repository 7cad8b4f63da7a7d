package quameza.pdvs_;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Input masks where each '#' stands for one digit, e.g. "###.###.###-##" (CPF, 14 characters for
 * 11 digits), "(##) # ####-####" and "(##) ####-####".
 */
public class Mask {

    /**
     * Keeps only the digits: "123.456.789-09" gives "12345678909".
     */
    public static String unmask(String s) {
        if (s == null) return "";
        return s.replaceAll("[^0-9]", "");
    }

    /**
     * Reformats the field as the user types, keeping at most maxDigits digits. A literal of the mask
     * is written only when a digit follows it, so deleting never gets stuck on a separator.
     */
    public static TextWatcher insert(final String mask, final EditText ediTxt, final int maxDigits) {
        return new TextWatcher() {
            boolean isUpdating = false;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (isUpdating) return;

                String digitos = unmask(s.toString());
                if (digitos.length() > maxDigits) digitos = digitos.substring(0, maxDigits);

                StringBuilder mascara = new StringBuilder();
                int i = 0;
                for (char m : mask.toCharArray()) {
                    if (i >= digitos.length()) break;
                    if (m == '#') {
                        mascara.append(digitos.charAt(i));
                        i++;
                    } else {
                        mascara.append(m);
                    }
                }

                String texto = mascara.toString();
                if (!texto.equals(s.toString())) {
                    isUpdating = true;
                    s.replace(0, s.length(), texto);
                    isUpdating = false;
                    try {
                        ediTxt.setSelection(ediTxt.getText().length());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
    }
}
