/*
 * Declares the CampiCreazioneNomeSoggetto table for AbstractTable. Constants name its eight
 * columns, and the constructor registers them with type strings, passing id both to
 * setCampoNumeratore and as the key.
 */
package app.outlink.gol.tables;

public class CampiCreazioneNomeSoggetto extends AbstractTable {
   public static final String id = "id";
   public static final String nome = "nome";
   public static final String descrizione = "descrizione";
   public static final String incluso = "incluso";
   public static final String posizione = "posizione";

   public static final String DataInserimento = "DataInserimento";
   public static final String DataModifica = "DataModifica";
   public static final String idOperatore = "idOperatore";


   public CampiCreazioneNomeSoggetto() {
      setNomeTabella("CampiCreazioneNomeSoggetto");
      setCampoNumeratore(id);
      aggiungiCampo(id, "INTEGER");
      aggiungiCampo(nome, "TEXT");
      aggiungiCampo(descrizione, "TEXT");
      aggiungiCampo(incluso, "INTEGER");
      aggiungiCampo(posizione, "INTEGER");
      aggiungiCampo(DataInserimento, "DATE");
      aggiungiCampo(DataModifica, "DATE");
      aggiungiCampo(idOperatore, "INTEGER");

      // The key is registered last, after every column, using the same id constant given to
      // setCampoNumeratore.
      aggiungiCampoChiave(id);
   }
}
