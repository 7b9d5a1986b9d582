package app.outlink.gol;

import androidx.core.content.FileProvider;

/**
 * Classe file provider
 */
public class GenericFileProvider extends FileProvider {
}
