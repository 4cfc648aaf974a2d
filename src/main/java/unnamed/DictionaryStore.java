package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * The dictionaries installed with the application: the JAR resources /dict0.dat, /dict1.dat and so
 * on, counted up to the first missing one, with their catalogs and logos.
 */
public final class DictionaryStore extends ItemSource {
    private int count;
    private int current = 0;
    private Hashtable catalogs = new Hashtable();

    public DictionaryStore() {
        this.count = 0;
        InputStream is;
        while ((is = this.getClass().getResourceAsStream(resourceName(this.count))) != null) {
            try {
                is.close();
            } catch (IOException e) {
            }
            this.count++;
        }
    }

    private static String resourceName(int index) {
        return "/dict" + index + ".dat";
    }

    public final int getCount() {
        return this.count;
    }

    /**
     * Opens and loads dictionary index; it becomes the one whose logo getLogo shows.
     */
    public final Dictionary getProduct(int index) throws IOException {
        IndexedDictionary dictionary = new IndexedDictionary();
        dictionary.setSource(new DictFile(resourceName(index)));
        dictionary.load();
        this.current = index;
        return dictionary;
    }

    /**
     * The display name from the dictionary file's header, without loading the dictionary.
     */
    public final String getName(int index) throws IOException {
        DictFile file = new DictFile(resourceName(index));
        file.open();
        String name = file.getInfo().getName();
        file.close();
        return name;
    }

    public final Catalog getCatalog(int id) {
        Integer key = new Integer(id);
        Catalog catalog = (Catalog) this.catalogs.get(key);
        if (catalog == null) {
            catalog = new Catalog(id);
            this.catalogs.put(key, catalog);
        }
        return catalog;
    }

    /**
     * The logo of the dictionary opened last, /dictN.png; null when there is none.
     */
    public final Image getLogo() {
        try {
            return Image.createImage("/dict" + this.current + ".png");
        } catch (Exception e) {
            return null;
        }
    }
}
