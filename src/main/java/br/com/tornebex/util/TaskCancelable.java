package br.com.tornebex.util;

/**
 * Implemented by the activity given to ActivityHelper. It is called when that activity's progress
 * dialog is cancelled.
 */
public interface TaskCancelable {
    /*
        Interface para a implementação de uma classe que tenha um ProgressDialog. Assim, 
        se o dialog for cancelado, a tarefa também é cancelada
    */
    public void cancelTask();
}
