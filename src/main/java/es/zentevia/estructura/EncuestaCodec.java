package es.zentevia.estructura;

import java.util.Vector;

/**
 * Description: Estructura de datos de la encuesta,
 * extiende de encuesta con la salvedad de que tiene los registros como atributo
 */
public class EncuestaCodec extends Encuesta {
    /**
     * Public list with no accessors here; callers read and write it directly.
     */
    public Vector<String> registros = new Vector<String>();
}
