/*
 * German interface texts stored in the inherited StringTable under numeric keys. The 1000s hold
 * command labels, the 2000s about and unregistered-version texts, the 3000s error messages, and
 * the 4000s dictionary switching and registration. The command keys are the same numbers
 * DictionaryCanvas passes to Strings.get for its labels.
 */
package unnamed;

public final class GermanStrings extends StringTable {
    public GermanStrings() {
        setString(1000, "Öffnen");
        setString(1001, "Zurück");
        setString(1002, "Löschen");
        setString(1003, "Zeigen");
        setString(1004, "Wort zeigen");
        setString(1005, "Über die Anwendung");
        setString(1006, "Über das Wörterbuch");
        setString(1007, "Beenden");
        setString(1008, "OK");
        setString(1009, "Hilfe");
        setString(1010, "Weiter");
        setString(1012, "Abbrechen");
        setString(1011, "Registrieren");
        setString(1013, "Kauf Online");
        setString(1014, "Andere Produkte");
        setString(2000, "IxbeTo Viewer\n");
        setString(2001, "Version ");
        setString(2002, "Diese Software basiert auf IxbeTo Viewer.\n"
                + "Weitere Produkte finden Sie unter:\n"
                + "www.products.example\n \nCopyright © 2000-2008\n"
                + "Example Soft Ltd.");
        setString(2003, "Nicht registrierte Version");
        // 2051 ends with a colon and 2052 begins with a period, so the two read as the start and
        // end of one sentence with text placed between them.
        setString(2051, "Die nicht registrierte Version von IxbeTo zeigt nur Wörter an, "
                + "die mit folgendem Buchstaben beginnen: ");
        setString(2052, ". Bitte registrieren Sie sich, um auf das gesamte Wörterbuch zugreifen zu können.");
        setString(2053, "Operation not supported on this phone model.");
        setString(3000, "Fehler");
        setString(3001, "Fehler, ");
        setString(3004, "Ungültiger Code");
        setString(3002, " Ausnahme: ");
        setString(3003, " Fehler: ");
        setString(3005, "Speicher voll. ");
        setString(3006, "Angefragter Zugriff wurde verweigert.");
        setString(3007, "Netzwerkfehler.");
        setString(4000, "Wörterbuch wechseln");
        setString(4001, "Registrierung");
        setString(4002, "Code eingeben:");
        setString(4003, "Fertig");
    }
}
