package br.com.tornebex.mirae.util;

import android.app.Activity;

import br.com.tornebex.mirae.views.main.MainActivity;

public abstract class ModalActivity extends HomeBrokerActivity {
    private boolean paused;

    @Override
    protected void onResume() {
        super.onResume();

        // Runs after super.onResume, so HomeBrokerActivity has already registered this as the
        // current activity.
        MainActivity.getInstance().setModalBeingShown(this);

        if(paused) {
            // Notificando a MainActivity que a modal voltou de um pause
            MainActivity.getInstance().modalResumed();

            paused = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // A pause caused by finishing is not reported here; finish() reports the hide through
        // modalWillHide instead.
        if( !isFinishing() ) {
            paused = true;

            // Notificando a MainActivity que a modal entrou em um pause
            MainActivity.getInstance().modalPaused();
        }
    }

    @Override
    public void finish() {
        // Runs on every finish, cancel() included, so MainActivity always learns the modal closed.
        super.finish();

        // Notificando a MainActivity que a modal foi escondida
        MainActivity.getInstance().modalWillHide();
    }

    /**
     * Utilizado para sinalizar para a Activity que a acción foi cancelada.
     */
    public void cancel() {
        this.setResult(Activity.RESULT_CANCELED);
        this.finish();
    }
}
