package es.zentevia.estructura;

import java.util.Vector;

/**
 * Description: Estructura de datos del cuestionario con sus registros
 */
public class Campos_Encuesta_Codec extends Campos_Encuesta {
    /**
     * Callers share this list; setRegistros replaces the reference rather than copying the
     * elements in.
     */
    public Vector<String> registros = new Vector<String>();

    @Override
    public Vector<String> getRegistros() {
        return registros;
    }

    @Override
    public void setRegistros(Vector<String> nregistros) {
        this.registros=nregistros;
    }
}
