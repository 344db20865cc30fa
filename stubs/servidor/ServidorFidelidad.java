// Servidor sustituto del servidor de fidelidad de la app, que aquí no se puede tener. Escrito a
// partir de las llamadas de AccesoWS: sirve DameServidor.aspx en el puerto 80, y el servicio SOAP 1.2
// ServFidel.asmx y las imágenes (imagenes/NOMBRE) en el 83. Guarda su estado en memoria, cargado al
// arrancar desde datos.txt; cada respuesta se calcula de ese estado y de la petición.
// Solo: java stubs/servidor/ServidorFidelidad.java [carpeta]   (carpeta por defecto: stubs/servidor)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ServidorFidelidad {

	static final String SOAP12 = "http://www.w3.org/2003/05/soap-envelope";
	static final String[] CAMPOS_PRODUCTO = { "ID", "NOMBRE", "DESC", "CATEGORIA", "IMAGEN_PQ", "IMAGEN_GR", "INFO" };
	static final String[] CAMPOS_PROMO = { "ID", "NOMBRE", "DESC", "IMAGEN_PQ", "IMAGEN_GR", "INFO", "NUM_MAX_USOS" };
	static final String[] CAMPOS_REGALO = { "PUNTOS", "TEXTO", "CADUCIDAD" };

	static class Comercio {
		String id, nombre, desc, logo, fondo;
		List<String[]> categorias = new ArrayList<>();
		List<Map<String, String>> productos = new ArrayList<>(), promos = new ArrayList<>(), regalos = new ArrayList<>();
	}

	static class Usuario {
		String nombre, password, device = "", grupo = "";
		List<String> comercios = new ArrayList<>();
		Map<String, Integer> puntos = new LinkedHashMap<>(), usos = new LinkedHashMap<>();
		List<String[]> localizadores = new ArrayList<>();	// comercio, numero, texto, caduca
	}

	static class Grupo {
		String id, nombre, adm;
		List<String> miembros = new ArrayList<>();
	}

	static class Aviso {
		String[] campos;	// tipo, id, usuario, y texto corto y largo, o comercio y promo
		boolean visto;
	}

	private final File carpeta;
	private final List<HttpServer> servidores = new ArrayList<>();
	int versionMinima;
	final Map<String, Comercio> comercios = new LinkedHashMap<>();
	final Map<String, Usuario> usuarios = new LinkedHashMap<>();
	final Map<String, Grupo> grupos = new LinkedHashMap<>();
	final List<Aviso> avisos = new ArrayList<>();
	final List<String> actividad = new ArrayList<>();
	int siguienteGrupo = 1, siguienteLocalizador = 1000;

	public static void main(String[] args) throws Exception {
		arrancar(new File(args.length > 0 ? args[0] : "stubs/servidor"));
		System.out.println("Servidor de fidelidad en los puertos 80 y 83");
	}

	public static ServidorFidelidad arrancar(File carpeta) throws IOException {
		ServidorFidelidad s = new ServidorFidelidad(carpeta);
		s.escucha(80, "/DameServidor.aspx", s::dameServidor);
		s.escucha(83, "/ServFidel.asmx", s::servicio);
		s.servidores.get(1).createContext("/imagenes/", s::imagen);
		for (HttpServer h : s.servidores)
			h.start();
		return s;
	}

	public void parar() {
		for (HttpServer h : servidores)
			h.stop(0);
	}

	ServidorFidelidad(File carpeta) throws IOException {
		this.carpeta = carpeta;
		for (String linea : Files.readAllLines(new File(carpeta, "datos.txt").toPath(), StandardCharsets.UTF_8)) {
			if (linea.isBlank() || linea.startsWith("#"))
				continue;
			String[] c = linea.split("\\|", -1);
			switch (c[0]) {
			case "VERSION_MINIMA": versionMinima = Integer.parseInt(c[1]); break;
			case "COMERCIO":
				Comercio com = new Comercio();
				com.id = c[1]; com.nombre = c[2]; com.desc = c[3]; com.logo = c[4]; com.fondo = c[5];
				comercios.put(com.id, com);
				break;
			case "CATEGORIA": comercios.get(c[1]).categorias.add(new String[] { c[2], c[3] }); break;
			case "PRODUCTO": comercios.get(c[1]).productos.add(mapa(CAMPOS_PRODUCTO, c)); break;
			case "PROMO": comercios.get(c[1]).promos.add(mapa(CAMPOS_PROMO, c)); break;
			case "REGALO": comercios.get(c[1]).regalos.add(mapa(CAMPOS_REGALO, c)); break;
			case "USUARIO":
				Usuario u = new Usuario();
				u.nombre = c[1]; u.password = c[2]; u.device = c[3];
				if (!c[4].isEmpty())
					u.comercios.addAll(Arrays.asList(c[4].split(",")));
				usuarios.put(u.nombre, u);
				break;
			case "PUNTOS": usuarios.get(c[1]).puntos.put(c[2], Integer.parseInt(c[3])); break;
			case "USOS": usuarios.get(c[1]).usos.put(c[2], Integer.parseInt(c[3])); break;
			case "GRUPO":
				Grupo g = new Grupo();
				g.id = c[1]; g.nombre = c[2]; g.adm = c[3];
				for (String m : c[4].split(",")) {
					g.miembros.add(m);
					usuarios.get(m).grupo = g.id;
				}
				grupos.put(g.id, g);
				break;
			case "AVISO_PARTICULAR": case "AVISO_PROMO":
				Aviso a = new Aviso();
				a.campos = c;
				avisos.add(a);
				break;
			default: throw new IOException("Línea de datos desconocida: " + linea);
			}
		}
	}

	private static Map<String, String> mapa(String[] campos, String[] c) {
		Map<String, String> m = new LinkedHashMap<>();
		for (int i = 0; i < campos.length; i++)
			m.put(campos[i], c[i + 2]);
		return m;
	}

	private interface Manejador {
		void maneja(HttpExchange ex) throws Exception;
	}

	private void escucha(int puerto, String ruta, Manejador m) throws IOException {
		HttpServer h = HttpServer.create(new InetSocketAddress("127.0.0.1", puerto), 0);
		h.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r); t.setDaemon(true); return t; }));
		h.createContext(ruta, ex -> {
			try {
				m.maneja(ex);
			} catch (Exception e) {
				responde(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			}
		});
		servidores.add(h);
	}

	private static void responde(HttpExchange ex, int estado, String tipo, byte[] cuerpo) throws IOException {
		ex.getResponseHeaders().set("Content-Type", tipo);
		ex.sendResponseHeaders(estado, cuerpo.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(cuerpo);
		}
	}

	private void dameServidor(HttpExchange ex) throws IOException {
		responde(ex, 200, "text/html; charset=utf-8", "<html><body><DIR>127.0.0.1</DIR></body></html>".getBytes(StandardCharsets.UTF_8));
	}

	private void imagen(HttpExchange ex) throws IOException {
		String nombre = ex.getRequestURI().getPath().substring("/imagenes/".length());
		File f = new File(new File(carpeta, "imagenes"), nombre);
		if (nombre.contains("/") || !f.isFile())
			responde(ex, 404, "text/plain", "No existe".getBytes(StandardCharsets.UTF_8));
		else
			responde(ex, 200, "image/png", Files.readAllBytes(f.toPath()));
	}

	// La operación es el primer elemento del Body, y sus hijos los parámetros.
	private void servicio(HttpExchange ex) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Element body = (Element) dbf.newDocumentBuilder().parse(ex.getRequestBody()).getElementsByTagNameNS(SOAP12, "Body").item(0);
		Element op = hijos(body).get(0);
		Map<String, String> p = new LinkedHashMap<>();
		for (Element e : hijos(op))
			p.put(e.getLocalName(), e.getTextContent());
		String texto;
		synchronized (this) {
			texto = opera(op.getLocalName(), p);
		}
		String sobre = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + SOAP12 + "\"><soap:Body>"
				+ "<sf_xResponse xmlns=\"http://tempuri.org/\"><sf_xResult>" + esc(texto) + "</sf_xResult></sf_xResponse>"
				+ "</soap:Body></soap:Envelope>";
		responde(ex, 200, "application/soap+xml; charset=utf-8", sobre.getBytes(StandardCharsets.UTF_8));
	}

	private static List<Element> hijos(Element e) {
		List<Element> l = new ArrayList<>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE)
				l.add((Element) n);
		return l;
	}

	static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static String tag(String t, Object v) {
		return "<" + t + ">" + esc(String.valueOf(v)) + "</" + t + ">";
	}

	static String ok(String resto) {
		return "<MSG><RES>OK</RES>" + resto + "</MSG>";
	}

	static String fallo(String motivo) {
		return "<MSG><RES>" + esc(motivo) + "</RES></MSG>";
	}

	private Usuario deDevice(String device) {
		for (Usuario u : usuarios.values())
			if (!u.device.isEmpty() && u.device.equals(device))
				return u;
		return null;
	}

	private void asocia(Usuario u, String device) {
		Usuario anterior = deDevice(device);
		if (anterior != null)
			anterior.device = "";
		u.device = device;
	}

	private boolean versionMala(Map<String, String> p) {
		try {
			return Integer.parseInt(p.get("version")) < versionMinima;
		} catch (NumberFormatException e) {
			return true;
		}
	}

	String opera(String op, Map<String, String> p) {
		String device = p.getOrDefault("device_id", "");
		Usuario u = deDevice(device);
		switch (op) {
		case "sf_compruebaUsuario":
			if (versionMala(p))
				return fallo("VERSION INCORRECTA");
			return u == null ? fallo("NO REGISTRADO") : ok(tag("USU", u.nombre) + tag("PASS", u.password));
		case "sf_registraUsuario": {
			String nombre = p.get("usuario").trim().toUpperCase(), password = p.get("password");
			if (nombre.isEmpty() || password.isEmpty())
				return fallo("FALTAN DATOS");
			Usuario r = usuarios.get(nombre);
			if (r != null && !r.password.equalsIgnoreCase(password))
				return fallo("PASSWORD INCORRECTO");
			if (r == null) {
				r = new Usuario();
				r.nombre = nombre;
				r.password = password;
				usuarios.put(nombre, r);
			}
			asocia(r, device);
			return ok("");
		}
		case "sf_cambioTerminal": {
			Usuario r = usuarios.get(p.get("usuario"));
			if (r == null || !r.password.equalsIgnoreCase(p.get("password")))
				return fallo("USUARIO O PASSWORD INCORRECTOS");
			asocia(r, device);
			return ok("");
		}
		case "sf_liberarTerminal":
			if (u == null)
				return fallo("TERMINAL NO REGISTRADO");
			u.device = "";
			return ok("");
		case "sf_dameComercios": {
			if (versionMala(p))
				return fallo("VERSION INCORRECTA");
			u = deDevice(p.get("device"));
			StringBuilder sb = new StringBuilder("<COMERCIOS>");
			for (String id : u == null ? new ArrayList<String>() : u.comercios) {
				Comercio c = comercios.get(id);
				sb.append("<COMERCIO>").append(tag("ID", c.id)).append(tag("NOMBRE", c.nombre)).append(tag("DESC", c.desc))
					.append(tag("IMAGEN_LOGO", c.logo)).append("</COMERCIO>");
			}
			return ok(sb.append("</COMERCIOS>").toString());
		}
		case "sf_dameDatosComercio": {
			if (versionMala(p))
				return fallo("VERSION INCORRECTA");
			Comercio c = comercios.get(p.get("idComercio"));
			if (c == null)
				return fallo("COMERCIO DESCONOCIDO");
			u = deDevice(p.get("device"));
			StringBuilder sb = new StringBuilder(tag("ID_COMERCIO", c.id) + tag("NOMBRE_COMERCIO", c.nombre) + tag("IMAGEN_FONDO", c.fondo));
			sb.append("<CATEGORIAS>");
			for (String[] cat : c.categorias)
				sb.append("<CATEGORIA>").append(esc(cat[0])).append(tag("NOMBRE", cat[0])).append(tag("WEB", cat[1])).append("</CATEGORIA>");
			sb.append("</CATEGORIAS><CATALOGO>");
			for (Map<String, String> pr : c.productos)
				sb.append(elemento("PRODUCTO", pr, ""));
			sb.append("</CATALOGO>");
			return ok(sb.append(promociones(c.promos, u)).toString());
		}
		case "sf_dameImagenes": {
			StringBuilder sb = new StringBuilder("<IMAGENES>");
			String[] nombres = new File(carpeta, "imagenes").list();
			Arrays.sort(nombres);
			for (String n : nombres)
				sb.append("<IMAGEN>").append(tag("NOMBRE", n)).append(tag("URL", "imagenes/")).append("</IMAGEN>");
			return ok(sb.append("</IMAGENES>").toString());
		}
		case "sf_registraActividad": {
			String linea = "Actividad " + p;
			actividad.add(linea);
			System.out.println(linea);
			return ok("");
		}
		}
		if (u == null)
			return fallo("TERMINAL NO REGISTRADO");
		return operaUsuario(op, p, u);
	}

	// Operaciones que necesitan el usuario asociado al terminal.
	private String operaUsuario(String op, Map<String, String> p, Usuario u) {
		Grupo g = grupos.get(u.grupo);
		switch (op) {
		case "sf_datosGrupo": {
			if (g == null)
				return fallo("SIN GRUPO");
			StringBuilder sb = new StringBuilder("<GRUPO>" + tag("ID_GRUPO", g.id) + tag("NOM_GRUPO", g.nombre) + tag("USU_ADM", g.adm) + "</GRUPO><USUARIOS>");
			for (String m : g.miembros)
				sb.append(tag("USUARIO", m));
			return ok(sb.append("</USUARIOS>").toString());
		}
		case "sf_crearGrupo": {
			if (g != null)
				return "Ya pertenece al grupo " + g.nombre + ".";
			g = new Grupo();
			g.id = "GN" + siguienteGrupo++;
			g.nombre = p.get("nombre_grupo");
			g.adm = u.nombre;
			g.miembros.add(u.nombre);
			u.grupo = g.id;
			grupos.put(g.id, g);
			return "Grupo " + g.nombre + " creado.";
		}
		case "sf_anadirUsuarioGrupo": {
			if (g == null || !g.id.equals(p.get("id_grupo")) || !g.adm.equals(u.nombre))
				return "Solo el administrador del grupo puede añadir usuarios.";
			Usuario n = usuarios.get(p.get("nombre_usuario"));
			if (n == null)
				return "El usuario " + p.get("nombre_usuario") + " no existe.";
			if (!n.grupo.isEmpty())
				return "El usuario " + n.nombre + " ya pertenece a un grupo.";
			n.grupo = g.id;
			g.miembros.add(n.nombre);
			return "Usuario " + n.nombre + " añadido al grupo.";
		}
		case "sf_borrarUsuariosGrupo": {
			if (g == null || !g.id.equals(p.get("id_grupo")) || !g.adm.equals(u.nombre))
				return "Solo el administrador del grupo puede borrar usuarios.";
			int borrados = 0;
			for (String nombre : p.get("lista_usuarios").split(","))
				if (!nombre.equals(g.adm) && g.miembros.remove(nombre)) {
					usuarios.get(nombre).grupo = "";
					borrados++;
				}
			return borrados + " usuarios borrados del grupo.";
		}
		case "sf_borrarmeDelGrupo":
			if (g == null)
				return "No pertenece a ningún grupo.";
			g.miembros.remove(u.nombre);
			u.grupo = "";
			if (g.miembros.isEmpty())
				grupos.remove(g.id);
			else if (g.adm.equals(u.nombre))
				g.adm = g.miembros.get(0);
			return "Ha salido del grupo " + g.nombre + ".";
		case "sf_compruebaAvisos":
			for (Aviso a : avisos) {
				String[] c = a.campos;
				if (a.visto || !c[2].equals(u.nombre))
					continue;
				if (c[0].equals("AVISO_PARTICULAR"))
					return ok(tag("FNC", c[0]) + tag("ID_AVISO", c[1]) + tag("TEXTO_CORTO", c[3]) + tag("TEXTO_LARGO", c[4]));
				Comercio com = comercios.get(c[3]);
				for (Map<String, String> pr : com.promos)
					if (pr.get("ID").equals(c[4]))
						return ok(tag("FNC", c[0]) + tag("NUM_AVISO", c[1]) + tag("ID_COMERCIO", com.id) + tag("ID", c[4])
								+ tag("DESC", pr.get("DESC")) + promociones(List.of(pr), u));
			}
			return fallo("SIN AVISOS");
		case "sf_avisoVisto":
			for (Aviso a : avisos)
				if (a.campos[0].equals("AVISO_" + p.get("tipoAviso")) && a.campos[1].equals(p.get("id_aviso")) && a.campos[2].equals(u.nombre))
					a.visto = true;
			return ok("");
		case "sf_dameDatosPuntos":
			return datosPuntos(u, p.get("idCom"));
		case "sf_dameLocalizadorRegalo": {
			String idCom = p.get("idComercio");
			Comercio com = comercios.get(idCom);
			if (com == null)
				return fallo("COMERCIO DESCONOCIDO");
			for (Map<String, String> r : com.regalos) {
				if (!r.get("TEXTO").equals(p.get("regalo")))
					continue;
				int coste = Integer.parseInt(r.get("PUNTOS"));
				List<Usuario> quienes = new ArrayList<>(List.of(u));
				if (g != null)
					for (String m : g.miembros)
						if (!m.equals(u.nombre))
							quienes.add(usuarios.get(m));
				int total = 0;
				for (Usuario q : quienes)
					total += q.puntos.getOrDefault(idCom, 0);
				if (total < coste)
					return fallo("PUNTOS INSUFICIENTES");
				for (Usuario q : quienes) {
					int quita = Math.min(coste, q.puntos.getOrDefault(idCom, 0));
					q.puntos.put(idCom, q.puntos.getOrDefault(idCom, 0) - quita);
					coste -= quita;
				}
				String caduca = LocalDate.now().plusDays(Integer.parseInt(r.get("CADUCIDAD"))).toString();
				u.localizadores.add(new String[] { idCom, String.valueOf(siguienteLocalizador++), r.get("TEXTO"), caduca });
				return datosPuntos(u, idCom);
			}
			return fallo("REGALO DESCONOCIDO");
		}
		}
		return fallo("OPERACION DESCONOCIDA " + op);
	}

	private String datosPuntos(Usuario u, String idCom) {
		Comercio com = comercios.get(idCom);
		if (com == null)
			return fallo("COMERCIO DESCONOCIDO");
		int grupo = 0;
		Grupo g = grupos.get(u.grupo);
		if (g != null)
			for (String m : g.miembros)
				if (!m.equals(u.nombre))
					grupo += usuarios.get(m).puntos.getOrDefault(idCom, 0);
		StringBuilder sb = new StringBuilder(tag("PPROPIOS", u.puntos.getOrDefault(idCom, 0)) + tag("PGRUPO", grupo) + "<REGALOS>");
		for (Map<String, String> r : com.regalos)
			sb.append(elemento("REGALO", r, ""));
		sb.append("</REGALOS><LOCALIZADORES>");
		for (String[] l : u.localizadores)
			if (l[0].equals(idCom))
				sb.append("<LOCALIZADOR>").append(tag("NUMERO", l[1])).append(tag("TEXTO", l[2])).append(tag("CADUCA", l[3])).append("</LOCALIZADOR>");
		return ok(sb.append("</LOCALIZADORES>").toString());
	}

	private static String promociones(List<Map<String, String>> promos, Usuario u) {
		StringBuilder sb = new StringBuilder("<PROMOCIONES>");
		for (Map<String, String> pr : promos)
			sb.append(elemento("PROMO", pr, tag("NUM_USOS", u == null ? 0 : u.usos.getOrDefault(pr.get("ID"), 0))));
		return sb.append("</PROMOCIONES>").toString();
	}

	private static String elemento(String nombre, Map<String, String> campos, String extra) {
		StringBuilder sb = new StringBuilder("<" + nombre + ">");
		for (Map.Entry<String, String> e : campos.entrySet())
			sb.append(tag(e.getKey(), e.getValue()));
		return sb.append(extra).append("</").append(nombre).append(">").toString();
	}
}
