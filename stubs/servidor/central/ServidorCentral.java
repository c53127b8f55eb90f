/*
 * REEMPLAZO de los servicios web PHP de la central (ws/ws_cond_*.php y el ws_cli_cancelarServicio.php
 * de la app del cliente), que aqui no se pueden tener. Atiende cada script que la app llama, bajo la
 * misma ruta que Constantes.DOMINIO: POST de formulario y JSON con los campos que leen las pantallas.
 * Guarda el estado en memoria, cargado al iniciar desde un archivo de datos (stubs/central.tsv).
 * Solo, desde la raiz del proyecto:
 *   mvn -q test-compile && java -cp target/test-classes central.ServidorCentral 8045 stubs/central.tsv
 */
package central;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;

public class ServidorCentral {

	// Campos de una solicitud que devuelve ws_cond_detalleServicio.php
	private static final String[] DETALLE = {"empresa", "pasajero", "origen", "latOrigen", "lonOrigen",
			"refOrigen", "destino", "refDestino", "tipo", "costo", "clienteCorreo", "clienteNombres",
			"clienteApellidos", "clienteCelular", "tipoCliente", "idServicio"};

	private final HttpServer servidor;
	private final Map<String, Map<String, String>> conductores = new LinkedHashMap<>();
	private final List<Map<String, String>> solicitudes = new ArrayList<>();
	private final List<Map<String, String>> mensajes = new ArrayList<>();
	private final List<Map<String, String>> servicios = new ArrayList<>();
	// idSesion -> idConductor y token
	private final Map<String, String[]> sesiones = new HashMap<>();
	private int ultimaSesion = 0;
	// scripts que responden un cuerpo que no es JSON, y llamadas recibidas por script
	private final Set<String> averiados = new HashSet<>();
	private final Map<String, Integer> llamadas = new HashMap<>();

	public ServidorCentral(int puerto, Path datos) throws IOException {
		for (String linea : Files.readAllLines(datos, StandardCharsets.UTF_8)) {
			if (linea.isBlank() || linea.startsWith("#")) {
				continue;
			}
			String[] campos = linea.split("\t");
			Map<String, String> registro = new LinkedHashMap<>();
			for (int i = 1; i < campos.length; i++) {
				int igual = campos[i].indexOf('=');
				registro.put(campos[i].substring(0, igual), campos[i].substring(igual + 1));
			}
			switch (campos[0]) {
				case "conductor": conductores.put(registro.get("idConductor"), registro); break;
				case "solicitud": registro.put("estado", "espera"); solicitudes.add(registro); break;
				case "mensaje": mensajes.add(registro); break;
				case "servicio": servicios.add(registro); break;
				default: throw new IOException("Tipo de registro desconocido: " + campos[0]);
			}
		}
		servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", puerto), 0);
		servidor.createContext("/", this::atender);
	}

	public static void main(String[] args) throws IOException {
		int puerto = args.length > 0 ? Integer.parseInt(args[0]) : 8045;
		Path datos = Paths.get(args.length > 1 ? args[1] : "stubs/central.tsv");
		new ServidorCentral(puerto, datos).iniciar();
		System.out.println("Central en http://127.0.0.1:" + puerto + "/");
	}

	public void iniciar() {
		servidor.start();
	}

	public void detener() {
		servidor.stop(0);
	}

	/** Copia del estado de un conductor (disponible, latitud, longitud, ocupado...). */
	public synchronized Map<String, String> conductor(String idConductor) {
		return new HashMap<>(conductores.get(idConductor));
	}

	/** Copia del estado de una solicitud (estado, idConductor, estadoSolicitud, tipoPago...). */
	public synchronized Map<String, String> solicitud(String idServicio) {
		return new HashMap<>(buscar(solicitudes, "idServicio", idServicio));
	}

	/** Los mensajes de un conductor, cada uno como "remite:mensaje". */
	public synchronized List<String> mensajes(String idConductor) {
		List<String> lista = new ArrayList<>();
		for (Map<String, String> m : delConductor(mensajes, idConductor)) {
			lista.add(m.get("remite") + ":" + m.get("mensaje"));
		}
		return lista;
	}

	/** Desde ahora el script responde una pagina de error en vez de JSON, o vuelve a responder bien. */
	public synchronized void averiar(String script, boolean averiado) {
		if (averiado) {
			averiados.add(script);
		} else {
			averiados.remove(script);
		}
	}

	/** Cuantas veces se llamo al script. */
	public synchronized int llamadas(String script) {
		return llamadas.getOrDefault(script, 0);
	}

	private synchronized void atender(HttpExchange intercambio) throws IOException {
		Map<String, String> p = new HashMap<>();
		String cuerpo = new String(intercambio.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String par : cuerpo.split("&")) {
			int igual = par.indexOf('=');
			if (igual > 0) {
				p.put(URLDecoder.decode(par.substring(0, igual), StandardCharsets.UTF_8),
						URLDecoder.decode(par.substring(igual + 1), StandardCharsets.UTF_8));
			}
		}
		String ruta = intercambio.getRequestURI().getPath();
		String script = ruta.substring(ruta.lastIndexOf('/') + 1);
		llamadas.merge(script, 1, Integer::sum);
		Object respuesta = averiados.contains(script) ? "<b>Fatal error</b>" : responder(script, p);
		byte[] bytes = (respuesta == null ? "" : respuesta instanceof String ? (String) respuesta : json(respuesta))
				.getBytes(StandardCharsets.UTF_8);
		intercambio.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		intercambio.sendResponseHeaders(respuesta == null ? 404 : 200, bytes.length);
		try (OutputStream salida = intercambio.getResponseBody()) {
			salida.write(bytes);
		}
	}

	private Object responder(String script, Map<String, String> p) {
		String id = p.get("idConductor");
		Map<String, String> conductor = id == null ? null : conductores.get(id);
		// Todos los scripts del conductor, menos el login y la consulta por idServicio, piden un conductor
		if (script.startsWith("ws_cond_") && conductor == null
				&& !script.matches("ws_cond_(loginTokenPush|consultarSiClienteCancelo)\\.php")) {
			return rechazo("Conductor no encontrado");
		}
		Map<String, Object> r = exito();
		switch (script) {
			case "ws_cond_loginTokenPush.php": {
				Map<String, String> c = buscar(conductores.values(), "correo", p.get("usuario"));
				if (c == null || !c.get("password").equals(p.get("password"))) {
					return rechazo("Correo o contraseña incorrectos");
				}
				String idSesion = String.valueOf(++ultimaSesion);
				String token = UUID.randomUUID().toString();
				sesiones.put(idSesion, new String[] {c.get("idConductor"), token});
				c.put("tokenpn", p.get("tokenpn"));
				r.put("idSesion", idSesion);
				r.put("token", token);
				r.put("idConductor", c.get("idConductor"));
				r.put("nombres", c.get("nombres"));
				r.put("apellidos", c.get("apellidos"));
				return r;
			}
			case "ws_cond_verificarSesion.php":
				return sesionAbierta(p) ? r : rechazo("Sesión no encontrada");
			case "ws_cond_cerrarSesion.php":
				if (!sesionAbierta(p)) {
					return rechazo("Sesión no encontrada");
				}
				sesiones.remove(p.get("idSesion"));
				return r;
			case "ws_cond_obtenerCalificacion.php":
				r.put("calificacion", Double.parseDouble(conductor.get("calificacion")));
				return r;
			case "ws_cond_cambiarEstadoActivo.php":
			case "ws_cond_cambiarEstadoNoDisponible.php":
				conductor.put("disponible", script.contains("Activo") ? "1" : "0");
				guardarPosicion(conductor, p);
				return r;
			case "ws_cond_actualizarCoords.php":
				guardarPosicion(conductor, p);
				return r;
			case "ws_cond_consultarSiHaySolicitud.php": {
				guardarPosicion(conductor, p);
				conductor.put("ocupado", p.get("ocupado"));
				Map<String, String> s = null;
				if ("1".equals(conductor.get("disponible")) && "0".equals(p.get("ocupado"))) {
					for (Map<String, String> candidata : solicitudes) {
						String ofrecida = candidata.get("ofrecidaA");
						if (candidata.get("estado").equals("espera") && (ofrecida == null || ofrecida.equals(id))) {
							s = candidata;
							break;
						}
					}
				}
				if (s == null) {
					return rechazo("No hay solicitudes");
				}
				s.put("ofrecidaA", id);
				r.put("reserva", Integer.parseInt(s.get("reserva")));
				r.put("idServicio", Integer.parseInt(s.get("idServicio")));
				r.put("nombre", s.get("clienteNombres") + " " + s.get("clienteApellidos"));
				r.put("zona", s.get("zona"));
				r.put("direccion", s.get("origen"));
				return r;
			}
			case "ws_cond_aceptarSolicitudServicio.php": {
				Map<String, String> s = ofrecidaA(id);
				if (s == null) {
					return rechazo("La solicitud ya no está disponible");
				}
				s.remove("ofrecidaA");
				s.put("estado", "aceptada");
				s.put("idConductor", id);
				return r;
			}
			case "ws_cond_detalleServicio.php": {
				Map<String, String> s = servicioDe(id);
				if (s == null) {
					return rechazo("No tiene un servicio aceptado");
				}
				for (String campo : DETALLE) {
					r.put(campo, s.get(campo));
				}
				return r;
			}
			case "ws_cond_cambiarEstadoSolicitudServicio.php": {
				String estado = p.get("estadoSolicitud");
				if ("3".equals(estado) || "4".equals(estado)) {
					// sin respuesta a tiempo o rechazada: la solicitud vuelve a esperar
					Map<String, String> s = ofrecidaA(id);
					if (s == null) {
						return rechazo("No tiene una solicitud entrante");
					}
					s.remove("ofrecidaA");
					return r;
				}
				Map<String, String> s = servicioDe(id);
				if (s == null) {
					return rechazo("No tiene un servicio aceptado");
				}
				s.put("estadoSolicitud", estado);
				if ("0".equals(estado)) {
					s.put("estado", "cerrada");
					Map<String, String> h = new LinkedHashMap<>();
					h.put("idConductor", id);
					h.put("fecha", ahora());
					h.put("cliente", s.get("clienteNombres") + " " + s.get("clienteApellidos"));
					h.put("origen", s.get("origen"));
					h.put("referencia", s.get("refOrigen"));
					h.put("costo", s.get("costo"));
					servicios.add(h);
				}
				return r;
			}
			case "ws_cond_registrarPago.php": {
				Map<String, String> s = servicioDe(id);
				if (s == null || !s.get("idServicio").equals(p.get("idServicio"))) {
					return rechazo("Servicio no encontrado");
				}
				String codVale = p.get("codVale");
				if ("1".equals(p.get("tipo")) && (codVale == null || codVale.isBlank())) {
					return rechazo("Ingrese el código del vale");
				}
				s.put("tipoPago", p.get("tipo"));
				s.put("codVale", codVale);
				return r;
			}
			case "ws_cond_consultarSiClienteCancelo.php": {
				Map<String, String> s = buscar(solicitudes, "idServicio", p.get("idServicio"));
				return s != null && s.get("estado").equals("cancelada") ? r : rechazo("El cliente no canceló el servicio");
			}
			case "ws_cli_cancelarServicio.php": {
				Map<String, String> s = buscar(solicitudes, "idServicio", p.get("idServicio"));
				if (s == null || s.get("estado").equals("cerrada")) {
					return rechazo("Servicio no encontrado");
				}
				s.put("estado", "cancelada");
				return r;
			}
			case "ws_cond_historialMensajes.php":
				r.put("success", true);
				r.put("mensajes", delConductor(mensajes, id));
				return r;
			case "ws_cond_historialServicios.php":
				return delConductor(servicios, id);
			case "ws_cond_responderMensaje.php": {
				String texto = p.get("mensaje");
				if (texto == null || texto.isBlank()) {
					return rechazo("Escriba la respuesta");
				}
				Map<String, String> m = new LinkedHashMap<>();
				m.put("idConductor", id);
				m.put("remite", "CO");
				m.put("mensaje", texto);
				m.put("diahora", ahora());
				mensajes.add(m);
				r.put("success", true);
				return r;
			}
			default:
				return null;
		}
	}

	private boolean sesionAbierta(Map<String, String> p) {
		String[] sesion = sesiones.get(p.get("idSesion"));
		return sesion != null && sesion[0].equals(p.get("idConductor")) && sesion[1].equals(p.get("token"));
	}

	private static void guardarPosicion(Map<String, String> conductor, Map<String, String> p) {
		conductor.put("latitud", p.get("latitud"));
		conductor.put("longitud", p.get("longitud"));
	}

	// La solicitud en espera ofrecida a este conductor
	private Map<String, String> ofrecidaA(String id) {
		for (Map<String, String> s : solicitudes) {
			if (s.get("estado").equals("espera") && id.equals(s.get("ofrecidaA"))) {
				return s;
			}
		}
		return null;
	}

	// El servicio aceptado por este conductor y aun no cerrado
	private Map<String, String> servicioDe(String id) {
		for (Map<String, String> s : solicitudes) {
			if (s.get("estado").equals("aceptada") && id.equals(s.get("idConductor"))) {
				return s;
			}
		}
		return null;
	}

	private static List<Map<String, String>> delConductor(List<Map<String, String>> registros, String id) {
		List<Map<String, String>> lista = new ArrayList<>();
		for (Map<String, String> registro : registros) {
			if (registro.get("idConductor").equals(id)) {
				lista.add(registro);
			}
		}
		return lista;
	}

	private static Map<String, String> buscar(Iterable<Map<String, String>> registros, String campo, String valor) {
		for (Map<String, String> registro : registros) {
			if (registro.get(campo).equals(valor)) {
				return registro;
			}
		}
		return null;
	}

	private static String ahora() {
		return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
	}

	private static Map<String, Object> exito() {
		Map<String, Object> r = new LinkedHashMap<>();
		r.put("success", "true");
		return r;
	}

	private static Map<String, Object> rechazo(String mensaje) {
		Map<String, Object> r = new LinkedHashMap<>();
		r.put("success", "false");
		r.put("mensaje", mensaje);
		return r;
	}

	private static String json(Object valor) {
		if (valor instanceof Map || valor instanceof List) {
			boolean esMapa = valor instanceof Map;
			StringJoiner j = new StringJoiner(",", esMapa ? "{" : "[", esMapa ? "}" : "]");
			if (esMapa) {
				for (Map.Entry<?, ?> e : ((Map<?, ?>) valor).entrySet()) {
					j.add(json(e.getKey()) + ":" + json(e.getValue()));
				}
			} else {
				for (Object elemento : (List<?>) valor) {
					j.add(json(elemento));
				}
			}
			return j.toString();
		}
		if (valor instanceof String) {
			return "\"" + ((String) valor).replace("\\", "\\\\").replace("\"", "\\\"")
					.replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t") + "\"";
		}
		return String.valueOf(valor);
	}

}
