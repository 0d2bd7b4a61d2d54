package at.bravalia.anyline;

/**
 * A source of camera frames that a scan plugin reads.
 */
public interface ImageProvider {
}
