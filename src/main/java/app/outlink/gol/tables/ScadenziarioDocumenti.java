/*
 * Declares the ScadenziarioDocumenti table, with idScadenziarioDocumento as both key and numbering
 * field, and the folder path kept for its documents.
 */
package app.outlink.gol.tables;

import app.outlink.gol.Utility;

import java.io.File;

public class ScadenziarioDocumenti extends AbstractTable {

    public static final String idScadenziarioDocumento= "idScadenziarioDocumento";
    public static final String nomeFile= "nomeFile";
    public static final String descrizioneDocumento= "descrizioneDocumento";
    public static final String idScadenza= "idScadenza";
    public static final String nomeFittizioFile= "nomeFittizioFile";
    public static final String barcode= "barcode";
    public static final String tagsDocumento= "tagsDocumento";
    public static final String idOperatore= "idOperatore";
    public static final String DataModifica= "DataModifica";
    public static final String DataInserimento= "DataInserimento";

    /**
     * Evaluated once, when the class is initialized, from Utility.getStorageDirectory() with GOL
     * and ScadenziarioDocumenti appended, joined by the platform file separator.
     */
    public static String CARTELLA_DOCUMENTI = Utility.getStorageDirectory()
            + File.separator + "GOL"
            + File.separator + "ScadenziarioDocumenti";

    /**
     * idScadenza has the same column name as the key of Scadenziario. nomeFile and
     * nomeFittizioFile are separate TEXT columns.
     */
    public ScadenziarioDocumenti() {
        setNomeTabella("ScadenziarioDocumenti");
        setCampoNumeratore(idScadenziarioDocumento);
        aggiungiCampo(idScadenziarioDocumento,"INTEGER");
        aggiungiCampo(nomeFile,"TEXT");
        aggiungiCampo(descrizioneDocumento,"TEXT");
        aggiungiCampo(idScadenza,"INTEGER");
        aggiungiCampo(nomeFittizioFile,"TEXT");
        aggiungiCampo(barcode,"TEXT");
        aggiungiCampo(tagsDocumento,"TEXT");
        aggiungiCampo(idOperatore,"INTEGER");
        aggiungiCampo(DataModifica,"DATE");
        aggiungiCampo(DataInserimento,"DATE");
        aggiungiCampoChiave(idScadenziarioDocumento);
    }

}
