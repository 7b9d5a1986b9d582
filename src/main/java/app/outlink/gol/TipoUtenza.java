/*
 * Holds the permission flags of a user type, each a private boolean with a plain getter and setter
 * and no other logic.
 */
package app.outlink.gol;

/**
 * Instances are filled through the setters; every flag reads false until it is set, because Java
 * booleans default to false.
 */
public class TipoUtenza {
    private boolean abilitatoVisualizzazioneparteEconRapp;
    private boolean abilitatoSoloSuoiRapp;
    private boolean abilitatoInsNuoveAnagrafiche;
    private boolean abilitatoCreazPrevOrdiniContr;
    /**
     * Kept apart from abilitatoCreazPrevOrdiniContr; nothing here keeps the two flags consistent
     * with each other.
     */
    private boolean abilitatoCreazPrevOrdiniContrSenzaPrezzi;
    private boolean abilitatoAssegnazioneAttProprieCompetenze;
    /**
     * Independent of the own-competences flag above; both can be true or false at once.
     */
    private boolean abilitatoAssegnazioneAttTutteCompetenze;
    /**
     * The explicit false initializer gives the same value the other fields get by default.
     */
    private boolean abilitatoModificaSoggettiApp = false;
    private boolean abilitatoPrezziSuApp;

    /**
     * Each getter returns the stored value as set, with no derivation from the other flags.
     */
    public boolean isAbilitatoVisualizzazioneparteEconRapp() {
        return this.abilitatoVisualizzazioneparteEconRapp;
    }

    public boolean isAbilitatoSoloSuoiRapp() {
        return this.abilitatoSoloSuoiRapp;
    }

    public void setAbilitatoVisualizzazioneparteEconRapp(boolean abilitatoVisualizzazioneparteEconRapp) {
        this.abilitatoVisualizzazioneparteEconRapp = abilitatoVisualizzazioneparteEconRapp;
    }

    public void setAbilitatoSoloSuoiRapp(boolean abilitatoSoloSuoiRapp) {
        this.abilitatoSoloSuoiRapp = abilitatoSoloSuoiRapp;
    }

    public boolean isAbilitatoInsNuoveAnagrafiche() {
        return this.abilitatoInsNuoveAnagrafiche;
    }

    public void setAbilitatoInsNuoveAnagrafiche(boolean abilitatoInsNuoveAnagrafiche) {
        this.abilitatoInsNuoveAnagrafiche = abilitatoInsNuoveAnagrafiche;
    }

    public boolean isAbilitatoCreazPrevOrdiniContr() {
        return this.abilitatoCreazPrevOrdiniContr;
    }

    public void setAbilitatoCreazPrevOrdiniContr(boolean abilitatoCreazPrevOrdiniContr) {
        this.abilitatoCreazPrevOrdiniContr = abilitatoCreazPrevOrdiniContr;
    }

    public boolean isAbilitatoCreazPrevOrdiniContrSenzaPrezzi() {
        return this.abilitatoCreazPrevOrdiniContrSenzaPrezzi;
    }

    public void setAbilitatoCreazPrevOrdiniContrSenzaPrezzi(boolean abilitatoCreazPrevOrdiniContrSenzaPrezzi) {
        this.abilitatoCreazPrevOrdiniContrSenzaPrezzi = abilitatoCreazPrevOrdiniContrSenzaPrezzi;
    }

    public boolean isAbilitatoAssegnazioneAttProprieCompetenze() {
        return this.abilitatoAssegnazioneAttProprieCompetenze;
    }

    public void setAbilitatoAssegnazioneAttProprieCompetenze(boolean abilitatoAssegnazioneAttProprieCompetenze) {
        this.abilitatoAssegnazioneAttProprieCompetenze = abilitatoAssegnazioneAttProprieCompetenze;
    }

    public boolean isAbilitatoAssegnazioneAttTutteCompetenze() {
        return this.abilitatoAssegnazioneAttTutteCompetenze;
    }

    public void setAbilitatoAssegnazioneAttTutteCompetenze(boolean abilitatoAssegnazioneAttTutteCompetenze) {
        this.abilitatoAssegnazioneAttTutteCompetenze = abilitatoAssegnazioneAttTutteCompetenze;
    }

    public void setAbilitatoModificaSoggettiApp(boolean abilitatoModificaSoggettiApp) {
        this.abilitatoModificaSoggettiApp = abilitatoModificaSoggettiApp;
    }

    /**
     * Read by StatoSoggettoActivity through Sessione.getTipoUtenza() to decide whether the edit
     * soggetto button stays visible.
     */
    public boolean isAbilitatoModificaSoggettiApp() {
        return this.abilitatoModificaSoggettiApp;
    }

    public void setAbilitatoPrezziSuApp(boolean abilitatoPrezziSuApp) {
        this.abilitatoPrezziSuApp = abilitatoPrezziSuApp;
    }

    public boolean isAbilitatoPrezziSuApp() {
        return this.abilitatoPrezziSuApp;
    }
}
