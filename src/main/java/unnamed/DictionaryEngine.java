package unnamed;

/**
 * The licence check. The vendor's registration code algorithm is not in these sources, so search
 * refuses every code and no dictionary becomes registered. The registration state is kept per
 * dictionary in a record store ("reg" plus the dictionary's code) and read back by attach, which
 * checks the stored code again.
 */
public final class DictionaryEngine {
    private boolean registered = false;
    private long registrationInfo = 0L;

    /**
     * Reads the stored registration of dictionary; null leaves the engine unregistered.
     */
    public final void attach(Dictionary dictionary) {
        this.registered = false;
        this.registrationInfo = 0L;
        if (dictionary == null) {
            return;
        }
        byte[] stored = ProductCatalog.readRecord(storeName(dictionary));
        if (stored == null) {
            return;
        }
        int[] code = new int[stored.length];
        long info = 0L;
        for (int i = 0; i < stored.length; i++) {
            code[i] = stored[i];
            info = info * 10 + stored[i];
        }
        if (this.search(code, dictionary)) {
            this.registered = true;
            this.registrationInfo = info;
        }
    }

    private static String storeName(Dictionary dictionary) {
        return "reg" + dictionary.getSource().getInfo().getCode();
    }

    public final boolean isRegistered() {
        return this.registered;
    }

    /**
     * The accepted code as a number; 0 while unregistered.
     */
    public final long getRegistrationInfo() {
        return this.registrationInfo;
    }

    /**
     * Checks an entered registration code, one digit per element. The vendor's algorithm is not
     * in these sources, so every code is refused.
     */
    public final boolean search(int[] code, Dictionary dictionary) {
        return false;
    }

    /**
     * Stores an accepted code, one digit per byte, for attach to read back.
     */
    public final void applyUpdate(Dictionary dictionary, byte[] code) {
        ProductCatalog.writeRecord(storeName(dictionary), code);
    }
}
