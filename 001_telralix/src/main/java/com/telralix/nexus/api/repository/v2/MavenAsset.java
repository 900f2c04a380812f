package com.telralix.nexus.api.repository.v2;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Objects;

/**
 * Asset file with its classifier and extension.
 * This is representation of an asset file that will be attached to GAV coordinates
 */
public class MavenAsset implements Asset
{

    /**
     * Existence is checked only once, in the constructor; a file removed later is not detected
     * here.
     */
    private final File file;

    /**
     * May be null; the uploaders then leave out the "e" form field.
     */
    private final String extension;

    /**
     * May be null; the uploaders then leave out the "c" form field.
     */
    private final String classifier;

    /**
     * Create an asset from a set of input parameters.
     *
     * @param file the file containing the asset
     * @throws FileNotFoundException if file is missing
     */
    public MavenAsset(final File file) throws FileNotFoundException {
        // Leaves both extension and classifier null, so neither field is sent on upload.
        this(file, null, null);
    }

    /**
     * Create an asset from a set of input parameters
     *
     * @param file the file containing the asset
     * @param extension extension of the asset
     * @throws FileNotFoundException if file is missing
     */
    public MavenAsset(final File file,
                      final String extension) throws FileNotFoundException {
        this(file, extension, null);
    }

    /**
     * Create an asset from a set of input parameters
     *
     * @param file the file containing the asset
     * @param extension extension of the asset
     * @param classifier classifier of the asset
     * @throws FileNotFoundException if file is missing
     */
    public MavenAsset(final File file,
                      final String extension,
                      final String classifier) throws FileNotFoundException {
        // A null file throws NullPointerException before the existence check, and a missing file
        // throws FileNotFoundException.
        Objects.requireNonNull(file,"File is required.");
        if (file.exists() == false) {
            throw new FileNotFoundException("File must exist");
        }

        this.file = file;
        this.extension = extension;
        this.classifier = classifier;
    }

    public File getFile() {
        return file;
    }

    public String getClassifier() {
        return classifier;
    }

    public String getExtension() {
        return extension;
    }
}
