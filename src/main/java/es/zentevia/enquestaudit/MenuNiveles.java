package es.zentevia.enquestaudit;

/**
 * Pantalla de niveles de una publicacion de tipo 18, tal como la abren LoginPrincipal, MenuTab y
 * ListadoProyectos (extras idusu, uri, idenc): la de MenuNivelesVariables, con lo que esos
 * llamadores no envian sacado de la publicacion. El fichero del primer nivel llega en sus params
 * como nomxml1= (UpDown), el primer nivel mostrado es el 1, y los params de la publicacion son los
 * fijos que se pasan a Flujo y con los que se busca el estado de cada valor.
 */
public class MenuNiveles extends MenuNivelesVariables {

	@Override
	protected void inicializarEncuestas() {
		super.inicializarEncuestas();
		if (nomxml == null && enc != null && enc.getParams() != null) {
			paramsFijo = enc.getParams();
			nivel = 1;
			for (String param : paramsFijo.split("\\;")) {
				if (param.startsWith("nomxml1=")) {
					nomxml = param.substring("nomxml1=".length());
				}
			}
		}
	}
}
