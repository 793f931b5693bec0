package np;

public class NPFog {
    static int EM[] = {0, 8635589, 1592738, 1735871, 278467, 68393, 113310, 17827, 1161};

    // XORs the value with every mask entry, last to first
    public static int d(int x) {
        // XOR is self-inverse, so d(d(x)) == x; entry order is irrelevant.
        for (int i = EM.length - 1; i >= 0; i--) {
            x ^= EM[i];
        }
        return (x);
    }
}
