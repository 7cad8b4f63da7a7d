// Stand-in for the ProSwipeButton UI widget library (not on the registry): a button confirmed by
// swiping it to the right across most of its width, or by a click (performClick). showResultIcon
// shows ✓ or ✗ for a moment and then the button's text again.
package in.shadowfax.proswipebutton;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.Button;

public class ProSwipeButton extends Button {

    public interface OnSwipeListener {
        void onSwipeConfirm();
    }

    /** Fraction of the width a swipe must cover to confirm. */
    private static final float FRACAO_CONFIRMA = 0.6f;
    private static final long TEMPO_RESULTADO = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnSwipeListener onSwipeListener;
    private CharSequence texto;
    private float inicioX;

    public ProSwipeButton(Context context) {
        this(context, null);
    }

    public ProSwipeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAllCaps(false);
        if (getText() == null || getText().length() == 0) setText("Deslize para confirmar >>");
        texto = getText();
    }

    public void setOnSwipeListener(OnSwipeListener onSwipeListener) {
        this.onSwipeListener = onSwipeListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return super.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                inicioX = event.getRawX();
                break;
            case MotionEvent.ACTION_MOVE:
                setTranslationX(Math.max(0, Math.min(event.getRawX() - inicioX, getWidth())));
                break;
            case MotionEvent.ACTION_UP:
                float distancia = event.getRawX() - inicioX;
                setTranslationX(0);
                if (Math.abs(distancia) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    // A drag is never a click: only a long enough swipe confirms.
                    MotionEvent cancela = MotionEvent.obtain(event);
                    cancela.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancela);
                    cancela.recycle();
                    if (distancia >= getWidth() * FRACAO_CONFIRMA) confirma();
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                setTranslationX(0);
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        super.performClick();
        confirma();
        return true;
    }

    /**
     * Unlike the library, which turns the button into a progress spinner after a confirmed swipe
     * until showResultIcon is called, this leaves the button as it was.
     */
    private void confirma() {
        if (isEnabled() && onSwipeListener != null) onSwipeListener.onSwipeConfirm();
    }

    public void showResultIcon(final boolean isSuccess) {
        Runnable mostra = new Runnable() {
            @Override
            public void run() {
                handler.removeCallbacksAndMessages(null);
                setText(isSuccess ? "\u2713" : "\u2717");
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setText(texto);
                    }
                }, TEMPO_RESULTADO);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) mostra.run();
        else handler.post(mostra);
    }
}
