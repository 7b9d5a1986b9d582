/*
 * Keeps the working session's state in one lazily created Sessione instance, reached only through
 * static getters and setters that forward to that instance. creaDaSharedPreferences rebuilds the
 * state from SharedPreferences and the local database: stored keys first, then operator type,
 * site-manager type and a TipoUtenza permission set read from the ProfiloUtenze and Contatti
 * tables. salvaSharedPreferences writes a subset of the fields back. clear drops the instance, so
 * the next accessor call starts from the field defaults again. The instance also owns an LRU
 * bitmap cache for icons, sized from the heap limit on first use.
 */
package app.outlink.gol;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.LruCache;

import app.outlink.gol.tables.DatabaseHandler;

import java.util.Locale;

/**
 * Classe singleton usata per memorizzare i riferimenti che permenangono in memoria per tutta la sessione di lavoro
 *
 */
public class Sessione {
    /**
     * The defaults here match the fallback values that creaDaSharedPreferences passes to
     * SharedPreferences, such as 1 for ridimensionaImmagini and 0 for the other flags, so a
     * missing key and a fresh instance give the same state.
     */
    private Integer usaLettoreBarcodeDefault = 0;
    private int idContatto = 0;
    private int idDitta = 0;
    private String nomeDitta;
    private String nomeContatto;
    private int registrazione;
    /**
     * Left null unless set; creaDaSharedPreferences stores null here when no profile row is found
     * or its tipoOperatore column is null, so callers must handle null.
     */
    private Integer tipoOperatore;
    private int idTipoUtenza;
    /**
     * Ends up 0, 1 or 2 through creaDaSharedPreferences; 0 is kept when neither site-manager flag
     * in the profile row equals 1.
     */
    private int tipoCapoCantiere = 0;
    private Integer ridimensionaImmagini = 1;
    private Integer systemGallery = 0;
    private int soloDocumentale = 0;
    /**
     * The single shared instance behind every static accessor; it is replaced only by getIstanza
     * after clear has set it to null.
     */
    private static Sessione istanza;
    private TipoUtenza tipoUtenza;
    private int idUltimoContattoLoggato;
    private int idPartitarioDefault;
    private boolean movimentaMagDaRapp;
    private String lingua;
    /**
     * Stays null until the first getCacheIcone call builds it, and becomes unreachable with the
     * instance after clear.
     */
    private LruCache<String, Bitmap> cacheIcone = null;
    private String AppSettingsDitta;
    private int nuovaGestioneCampiAggiuntivi=0;
    private String tipoLicenza;
    private String sottoLicenza=null;
    private int idAnagraficaDitta=0;
    private boolean usaQrCodeLogin=false;

    /**
     * The Integer argument is unboxed into an int field, so passing null throws
     * NullPointerException.
     */
    public static void setTipoCapoCantiere(Integer idCapo)
    {
        Sessione istanza = getIstanza();
        istanza._setTipoCapoCantiere(idCapo);
    }

    private void _setTipoCapoCantiere(Integer idCapo)
    {

        this.tipoCapoCantiere = idCapo;
    }

    /**
     * The int field is boxed on return, so this never returns null, unlike getTipoOperatore.
     */
    public static Integer getTipoCapoCantiere()
    {
        Sessione istanza = getIstanza();
        return istanza._getTipoCapoCantiere();
    }
    private Integer _getTipoCapoCantiere()
    {

        return this.tipoCapoCantiere;
    }
    public static void setNuovaGestioneCampiAggiuntivi(int valore)
    {
        Sessione istanza = getIstanza();
        istanza._setNuovaGestioneCampiAggiuntivi(valore);
    }
    private void _setNuovaGestioneCampiAggiuntivi(int valore)
    {

        this.nuovaGestioneCampiAggiuntivi = valore;
    }
    public static int getNuovaGestioneCampiAggiuntivi()
    {
        Sessione istanza = getIstanza();
        return istanza._getNuovaGestioneCampiAggiuntivi();
    }
    private int _getNuovaGestioneCampiAggiuntivi()
    {

        return this.nuovaGestioneCampiAggiuntivi;
    }

    /**
     * The first call creates the instance. Later calls return the same object until clear resets
     * the reference.
     */
    public static Sessione getIstanza()
    {
        if (istanza == null) {
            istanza = new Sessione();
        }


        return istanza;
    }

    /**
     * Imposta il valore dell'id ditta nella sessione
     * @param _idDitta valore intero dell'id della ditta
     */
    public static void setIdDitta(int _idDitta) {

        Sessione istanza = getIstanza();
        istanza._setIdDitta(_idDitta);
    }
    public static void setTipoOperatore(Integer _tipoOperatore) {

        Sessione istanza = getIstanza();
        istanza._setTipoOperatore(_tipoOperatore);
    }
    private void _setTipoOperatore(Integer _tipoOperatore) {

        this.tipoOperatore = _tipoOperatore;
    }

    public static Integer getTipoOperatore()
    {
        Sessione istanza = getIstanza();
        return istanza._getTipoOperatore();
    }
    private Integer _getTipoOperatore()
    {

        return this.tipoOperatore;
    }
    public static void setRidimensionaImmagini(Integer _ridimensionaImmagini)
    {
        Sessione istanza = getIstanza();
        istanza._setRidimensionaImmagini(_ridimensionaImmagini);
    }

    /**
     * The value can be null because the field is an Integer. salvaSharedPreferences unboxes it
     * through putInt, so a null here makes that save throw.
     */
    private void _setRidimensionaImmagini(Integer _ridimensionaImmagini)
    {
        this.ridimensionaImmagini = _ridimensionaImmagini;
    }
    public static Integer getRidimensionaImmagini()
    {
        Sessione istanza = getIstanza();
        return istanza._getRidimensionaImmagini();
    }

    public static void setUsaLettoreBarcodeDefault(Integer _valore)
    {
        Sessione istanza = getIstanza();
        istanza._setUsaLettoreBarcodeDefault(_valore);
    }

    private void _setUsaLettoreBarcodeDefault(Integer _valore)
    {
        this.usaLettoreBarcodeDefault = _valore;
    }
    /**
     * Reads the field directly instead of through _getUsaLettoreBarcodeDefault; the result is the
     * same.
     */
    public static Integer getUsaLettoreBarcodeDefault() {
        Sessione istanza = getIstanza();
        return istanza.usaLettoreBarcodeDefault;

    }
    private Integer _getUsaLettoreBarcodeDefault()
    {

        return this.usaLettoreBarcodeDefault;
    }

    public static void setGalleriaDiSitema(Integer _galleriaDiSistema)
    {
        Sessione istanza = getIstanza();
        istanza._setGalleriaDiSitema(_galleriaDiSistema);
    }

    /**
     * Same null caveat as ridimensionaImmagini: salvaSharedPreferences unboxes this value when
     * saving.
     */
    private void _setGalleriaDiSitema(Integer _galleriaDiSistema)
    {
        this.systemGallery=_galleriaDiSistema;
    }

    public static Integer getGalleriaDiSistema() {
        Sessione istanza = getIstanza();
        return istanza._getGalleriaDiSitema();
    }

    private Integer _getGalleriaDiSitema()
    {
        return this.systemGallery;
    }
    private Integer _getRidimensionaImmagini()
    {
        return this.ridimensionaImmagini;
    }
    private void _setIdDitta(int _idDitta) {
        this.idDitta = _idDitta;
    }
    public static void setNomeDitta(String _nomeDitta) {
        Sessione istanza = getIstanza();
        istanza._setNomeDitta(_nomeDitta);
    }
    private void _setNomeDitta(String _nomeDitta) {
        this.nomeDitta = _nomeDitta;
    }

    public static int getIdDitta() {
        Sessione istanza = getIstanza();
        return istanza._geIdDitta();
    }

    private int _geIdDitta()
    {
        return this.idDitta;
    }
    public static String getNomeDitta() {
        Sessione istanza = getIstanza();
        return istanza._getNomeDitta();
    }

    private String _getNomeDitta()
    {
        return this.nomeDitta;
    }

    public static void setRegistrazione(int nRegistrazione)
    {
        Sessione istanza = getIstanza();
        istanza._setRegistrazione(nRegistrazione);
    }

    private void _setRegistrazione(int nRegistrazione)
    {
        this.registrazione=nRegistrazione;
    }

    public static int getRegistrazione()
    {
        Sessione istanza = getIstanza();
        return istanza._getRegistrazione();
    }
    private int _getRegistrazione()
    {
        return this.registrazione;
    }

    public static void setIdContatto(int _idcontatto) {
        Sessione istanza = getIstanza();
        istanza._setIdContatto(_idcontatto);
    }

    private void _setIdContatto(int _idcontatto) {
        this.idContatto = _idcontatto;
    }

    public static void setSoloDocumentale(int _solodocumentale) {
        Sessione istanza = getIstanza();
        istanza._setSoloDocumentale(_solodocumentale);
    }
    private void _setSoloDocumentale(int _solodocumentale) {
        this.soloDocumentale = _solodocumentale;
    }

    public static void setUltimoContattoLoggato(int _idcontatto) {
        Sessione istanza = getIstanza();
        istanza._setUltimoContattoLoggato(_idcontatto);
    }
    private void _setUltimoContattoLoggato(int _idcontatto) {
        this.idUltimoContattoLoggato = _idcontatto;
    }
    public static void setNomeContatto(String _nomecontatto) {
        Sessione istanza = getIstanza();
        istanza._setNomeContatto(_nomecontatto);
    }

    private void _setNomeContatto(String _nomecontatto) {
        this.nomeContatto = _nomecontatto;
    }

    public static int getidContatto() {
        Sessione istanza = getIstanza();
        return istanza._getIdContatto();
    }

    public static int getUltimoContattoLoggato() {
        Sessione istanza = getIstanza();
        return istanza._getUltimoContattoLoggato();
    }


    private int _getUltimoContattoLoggato() {
        return this.idUltimoContattoLoggato;
    }
    private int _getIdContatto() {
         return this.idContatto;
    }

    public static int getSoloDocumentale() {
        Sessione istanza = getIstanza();
        return istanza._getSoloDocumentale();
    }

    private int _getSoloDocumentale() {
        return this.soloDocumentale;
    }


    public static String getNomeContatto() {
        Sessione istanza = getIstanza();
        return istanza._getNomeContatto();
    }
    private String _getNomeContatto() {
        return this.nomeContatto;
    }
    private int _getIdTipoUtenza() {
        return this.idTipoUtenza;
    }
    public static int getIdTipoUtenza() {
        Sessione istanza = getIstanza();
        return istanza._getIdTipoUtenza();
    }
    private void _setIdTipoUtenza(int idTipoUtenza) {
        this.idTipoUtenza = idTipoUtenza;
    }
    public static void setIdTipoUtenza(int _idTipoUtenza) {
        Sessione istanza = getIstanza();
        istanza._setIdTipoUtenza(_idTipoUtenza);
    }

    private TipoUtenza _getTipoUtenza()
    {
        return this.tipoUtenza;
    }
    public static TipoUtenza getTipoUtenza()
    {
        Sessione istanza = getIstanza();
        return istanza._getTipoUtenza();
    }

    private void _setTipoUtenza(TipoUtenza utenza) {
        this.tipoUtenza = utenza;
    }
    public static void setTipoUtenza(TipoUtenza utenza) {
        Sessione istanza = getIstanza();
        istanza._setTipoUtenza(utenza);
    }

    private Sessione(){

    }

    public static int getIdPartitarioDefault() {
        Sessione istanza = getIstanza();
        return istanza._getIdPartitarioDefault();
    }

    private int _getIdPartitarioDefault() {
        return this.idPartitarioDefault;
    }

    public static void setIdPartitarioDefault(int _idPartitarioDefault) {
        Sessione istanza = getIstanza();
        istanza._setIdPartitarioDefault(_idPartitarioDefault);
    }

    private void _setIdPartitarioDefault(int _idPartitarioDefault) {
        this.idPartitarioDefault = _idPartitarioDefault;
    }

    /**
     * Builds the cache once and then returns the same object. Sizes are counted in kilobytes, both
     * for the limit and in sizeOf.
     */
    private LruCache<String, Bitmap> _getCacheIcone() {
        if (cacheIcone == null)
        {
            //Get max memory
            int maxMemoryCacheSize = (int) Runtime.getRuntime().maxMemory() / 1024;
            // The limit is an eighth of the heap limit in KB. For example, a 268435456-byte
            // maxMemory gives 262144 KB, so the cache holds up to 32768 KB of bitmaps. The cast to
            // int applies before the division.
            int cacheSize = maxMemoryCacheSize /8;
            cacheIcone = new LruCache<String, Bitmap>(cacheSize) {

                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // Each entry's weight is its pixel byte count in whole KB. For example, a
                    // 100x100 ARGB_8888 bitmap has 40000 bytes and weighs 39, and a bitmap under
                    // 1024 bytes weighs 0 toward the limit.
                    return bitmap.getByteCount() / 1024;
                }
            };
            return cacheIcone;

        }

        return cacheIcone;

    }

    public static LruCache<String, Bitmap> getCacheIcone() {
        Sessione istanza = getIstanza();
        return istanza._getCacheIcone();
    }

    public static boolean isMovimentaMagDaRapp() {
        Sessione istanza = getIstanza();
        return istanza._isMovimentaMagDaRapp();
    }

    private boolean _isMovimentaMagDaRapp() {
        return this.movimentaMagDaRapp;
    }

    public static void setMovimentaMagDaRapp(boolean _movimentaMagDaRapp) {
        Sessione istanza = getIstanza();
        istanza._setMovimentaMagDaRapp(_movimentaMagDaRapp);
    }

    private void _setMovimentaMagDaRapp(boolean _movimentaMagDaRapp) {
        this.movimentaMagDaRapp = _movimentaMagDaRapp;
    }

    public static void setLingua(String _Lingua) {
        Sessione istanza = getIstanza();
        istanza._setLingua(_Lingua);
    }

    private void _setLingua(String _Lingua)
    {
        this.lingua = _Lingua;
    }

    public static String getLingua() {
        Sessione istanza = getIstanza();
        return istanza._getLingua();
    }

    /**
     * Resolves a missing language lazily and stores the result, so later calls skip the lookup.
     * creaDaSharedPreferences passes "" when no language was saved, which lands here.
     */
    private String _getLingua() {
        if (lingua == null || lingua.equals("") ) {
            try {
                Locale loc = Locale.getDefault();
                lingua = loc.getLanguage();
                // Only Italian is kept as is; any other device language becomes "en". For example,
                // a German locale gives "de" and then "en".
                if (!lingua.toLowerCase().equals("it")) {
                    lingua = "en";
                }
            }
            catch (Exception e)
            {
                // If reading the default locale fails, the fallback is "it" rather than "en".
                lingua = "it";
            }
        }
        return lingua;
    }

    private void _setAppSettingsDitta(String _AppSettingsDitta) {
        this.AppSettingsDitta = _AppSettingsDitta;
    }

    public static void setAppSettingsDitta(String _AppSettingsDitta) {
        Sessione istanza = getIstanza();
        istanza._setAppSettingsDitta(_AppSettingsDitta);
    }

    public static String getAppSettingsDitta() {
        Sessione istanza = getIstanza();
        return istanza._getAppSettingsDitta();
    }

    private String _getAppSettingsDitta() {
        return this.AppSettingsDitta;
    }

    /**
     * Writes the session to the given preferences with apply, which commits in memory at once and
     * writes to disk in the background. tipoOperatore, tipoUtenza, registrazione,
     * usaLettoreBarcodeDefault and the license and QR fields are not saved.
     */
    public static void salvaSharedPreferences(SharedPreferences _mShared)
    {
        SharedPreferences.Editor editor = _mShared.edit();
        editor.putInt("idContatto",Sessione.getidContatto());
        editor.putString("nomeContatto",Sessione.getNomeContatto());
        editor.putInt("idDitta",Sessione.getIdDitta());
        editor.putString("nomeDitta",Sessione.getNomeDitta());
        editor.putInt("idPartitarioDefault",Sessione.getIdPartitarioDefault());
        editor.putBoolean("movimentaMagDaRapp",Sessione.isMovimentaMagDaRapp());
        editor.putInt("idTipoUtenza", Sessione.getIdTipoUtenza());
        editor.putInt("idUltimoContattoLoggato", Sessione.getUltimoContattoLoggato());
        // Goes through getLingua, so an empty language is resolved from the locale before saving,
        // and the stored value is then "it" or "en" unless set otherwise.
        editor.putString("lingua", Sessione.getLingua());
        // tipoCapoCantiere is saved, but creaDaSharedPreferences does not read this key back; it
        // derives the value again from the database.
        editor.putInt("tipoCapoCantiere",Sessione.getTipoCapoCantiere());
        editor.putString("AppSettingsDitta",Sessione.getAppSettingsDitta());
        editor.putInt("ridimensionaImmagini",getRidimensionaImmagini());
        editor.putInt("galleriaDiSistema",getGalleriaDiSistema());
        editor.putInt("soloDocumentale", getSoloDocumentale());
        editor.putInt("nuovaGestioneCampiAggiuntivi", getNuovaGestioneCampiAggiuntivi());
        editor.apply();
    }

    /**
     * Changes only the last-contact key and leaves every other saved session value untouched.
     */
    public static void salvaUltimoContattoLoggatoSharedPreferences(SharedPreferences _mShared, int _idUltimoContattoLoggato)
    {
        SharedPreferences.Editor editor = _mShared.edit();
        editor.putInt("idUltimoContattoLoggato", _idUltimoContattoLoggato);
        editor.apply();
    }

    /**
     * The order matters. idContatto must be set before the first query, which reads it back
     * through getidContatto, and idTipoUtenza must be set before the second lookup. Values already
     * in the instance for fields not restored here are kept.
     */
    public static void creaDaSharedPreferences(SharedPreferences _mShared,Context _context)
    {
        Sessione.setSoloDocumentale(_mShared.getInt("soloDocumentale",0));
        Sessione.setIdContatto(_mShared.getInt("idContatto",0));
        Sessione.setRidimensionaImmagini(_mShared.getInt("ridimensionaImmagini",1));
        Sessione.setGalleriaDiSitema(_mShared.getInt("galleriaDiSistema",0));
        Sessione.setNomeContatto(_mShared.getString("nomeContatto",""));
        Sessione.setIdDitta(_mShared.getInt("idDitta",0));
        Sessione.setNomeDitta(_mShared.getString("nomeDitta",""));
        Sessione.setIdPartitarioDefault(_mShared.getInt("idPartitarioDefault",0));
        Sessione.setMovimentaMagDaRapp(_mShared.getBoolean("movimentaMagDaRapp",false));
        Sessione.setIdTipoUtenza(_mShared.getInt("idTipoUtenza",0));
        Sessione.setUltimoContattoLoggato(_mShared.getInt("idUltimoContattoLoggato",0));
        Sessione.setLingua(_mShared.getString("lingua",""));
        Sessione.setAppSettingsDitta(_mShared.getString("AppSettingsDitta","") );
        Sessione.setNuovaGestioneCampiAggiuntivi(_mShared.getInt("nuovaGestioneCampiAggiuntivi", 0));
        // Starts as null, so a missing row or column clears any earlier operator type instead of
        // keeping it.
        Integer tipoOperatore = null;
        //cerco il tipo operatore
        DatabaseHandler dbHandler = new DatabaseHandler(_context);
        // The contact id is joined into the SQL text. The join links the contact to its profile
        // through idTipoUtenza, and a null result from getRecord is treated as no matching
        // profile.
        String query = "select tipoOperatore,ResponsabileCantiere,ResponsabileCantiereSoloConAttivitaAssegnate " +
                "from ProfiloUtenze INNER JOIN Contatti ON Contatti.idTipoUtenza = ProfiloUtenze.idTipoUtenza " +
                "where Contatti.idContatto = " + Sessione.getidContatto();
        ContentValues tipoUtenzaValori = dbHandler.getRecord(query);

        if (tipoUtenzaValori != null) {

            // Each column is checked with get before getAsInteger, because getAsInteger returns
            // null for a missing or null value and comparing that null with == 1 would throw on
            // unboxing.
            if (tipoUtenzaValori.get("tipoOperatore") != null) {
                tipoOperatore = tipoUtenzaValori.getAsInteger("tipoOperatore");
            }
            // This flag is checked first and ResponsabileCantiere second. When both equal 1, the
            // later assignment wins, so the result is 1 rather than 2.
            if (tipoUtenzaValori.get("ResponsabileCantiereSoloConAttivitaAssegnate") != null) {

                if (tipoUtenzaValori.getAsInteger("ResponsabileCantiereSoloConAttivitaAssegnate") == 1)
                {
                    Sessione.setTipoCapoCantiere(2);
                }
            }

            if (tipoUtenzaValori.get("ResponsabileCantiere") != null) {


                if (tipoUtenzaValori.getAsInteger("ResponsabileCantiere") == 1)
                {
                    Sessione.setTipoCapoCantiere(1);
                }
            }


        }

        // Runs whether or not a row was found, so the stored operator type always reflects this
        // lookup.
        Sessione.setTipoOperatore(tipoOperatore);
        dbHandler.close();
        // Skips the permission load when idTipoUtenza is 0, the default for a missing key. In that
        // case tipoUtenza keeps whatever it held before.
        if (Sessione.getIdTipoUtenza() != 0) {
            // Uses a separate handler because the first one is already closed.
            DatabaseHandler dbHandler2 = new DatabaseHandler(_context);
            ContentValues utenza = dbHandler2.getRecord("Select * from ProfiloUtenze where idTipoUtenza=" + Sessione.getIdTipoUtenza());
            if (utenza != null) {
                //carico i dati dell'utenza nella sessione.tipoUtenza
                TipoUtenza u = new TipoUtenza();
                u.setAbilitatoAssegnazioneAttProprieCompetenze(utenza.getAsBoolean("AbilitatoAssegnazioneAttProprieCompetenze"));
                u.setAbilitatoAssegnazioneAttTutteCompetenze(utenza.getAsBoolean("AbilitatoAssegnazioneAttTutteCompetenze"));
                u.setAbilitatoVisualizzazioneparteEconRapp(utenza.getAsBoolean("AbilitatoVisualizzazioneparteEconRapp"));
                // Inverted: the user is limited to their own records only when the profile does
                // not allow creating and editing all of them.
                u.setAbilitatoSoloSuoiRapp(!utenza.getAsBoolean("AbilitatoCreazioneModTuttiRapp"));
                u.setAbilitatoInsNuoveAnagrafiche(utenza.getAsBoolean("AbilitatoInsNuoveAnagrafiche"));
                u.setAbilitatoCreazPrevOrdiniContr(utenza.getAsBoolean("AbilitatoCreazPrevOrdiniContr"));
                u.setAbilitatoCreazPrevOrdiniContrSenzaPrezzi(utenza.getAsBoolean("AbilitatoCreazPrevOrdiniContrSenzaPrezzi"));
                // These two columns are checked for null first, so a missing or null value gives
                // false. The other permissions above are passed straight from getAsBoolean.
                u.setAbilitatoModificaSoggettiApp(utenza.get("AbilitatoModificaSoggettiApp") != null && utenza.getAsBoolean("AbilitatoModificaSoggettiApp"));
                u.setAbilitatoPrezziSuApp(utenza.get("AbilitatoPrezziAPP") != null && utenza.getAsBoolean("AbilitatoPrezziAPP"));
                Sessione.setTipoUtenza(u);
            }
            dbHandler2.close();
        }
    }

    /**
     * Only the in-memory state is dropped; saved preferences stay. The next accessor call creates
     * a fresh instance with default values and a new, empty icon cache.
     */
    public static void clear()
    {
        istanza = null;
    }

    /**
     * The license fields, idAnagraficaDitta and usaQrCodeLogin are read and written directly on
     * the instance. They are never saved to preferences, so they reset after clear or a new
     * process.
     */
    public static String getTipoLicenza() {
        Sessione istanza = getIstanza();
        return istanza.tipoLicenza;
    }

    public static void setTipoLicenza(String tipoLicenza) {
        Sessione istanza = getIstanza();
        istanza.tipoLicenza=tipoLicenza;
    }

    public static String getSottoLicenza() {
        Sessione istanza = getIstanza();
        return istanza.sottoLicenza;
    }

    public static void setSottoLicenza(String sottoLicenza) {
        Sessione istanza = getIstanza();
        istanza.sottoLicenza=sottoLicenza ;
    }

    public static int getIdAnagraficaDitta(){
        Sessione istanza = getIstanza();
        return istanza.idAnagraficaDitta;
    }

    public static void setIdAnagraficaDitta(int id) {
        Sessione istanza = getIstanza();
        istanza.idAnagraficaDitta=id ;
    }

    public static boolean getUsaQrCodeLogin(){
        Sessione istanza = getIstanza();
        return istanza.usaQrCodeLogin;
    }

    public static void setUsaQrCodeLogin(boolean usaQrCodeLogin) {
        Sessione istanza = getIstanza();
        istanza.usaQrCodeLogin=usaQrCodeLogin ;
    }

}
