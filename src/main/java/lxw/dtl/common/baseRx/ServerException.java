/*
 * Checked exception that carries only a message string, passed to Exception.
 */
package lxw.dtl.common.baseRx;

public class ServerException extends Exception{

    public ServerException(String message){
        super(message);}
}
