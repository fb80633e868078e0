// Stand-in for the PLM kernel's exception: the host is not available here.
package matrix.util;

public class MatrixException extends Exception {

    public MatrixException(String message) {
        super(message);
    }
}
