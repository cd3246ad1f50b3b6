#!/usr/bin/env python3
"""Stand-in for the company's servers, for runs and tests on this machine.

It replaces, on one loopback port, everything the app talks to: the web platform's page and its
sign-in (GET /, GET /sesion), the APK configuration (GET /api/apk/config), the offline sync
(POST /api/offline-sync), the location and telemetry intakes (POST /api/ubicaciones,
POST /api/apk/eventos) and Supabase's auth and storage (/auth/v1/token, /storage/v1/object/...).
The app reaches it through the Java system property zenit.servidor=http://127.0.0.1:PORT.
Its users are in usuarios.json and the configuration it hands out in config.json. What it
receives is kept in the folder given with --datos, one JSON file per kind.

    python3 stubs/servidor.py [--puerto 8787] [--datos DIR]
"""
import argparse
import json
import os
import re
import secrets
import tempfile
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

AQUI = os.path.dirname(os.path.abspath(__file__))
ANON_KEY = "anon-stub-key"
VIGENCIA_S = 3600
MAX_EVENTOS_BYTES = 1024 * 1024
# What each offline record type must carry in its data to be accepted.
REQUERIDOS = {
    "novedad": "description",
    "inventario": "plate_number",
    "marcacion": "qr_token",
    "supervisor_visit": "site_id",
    "manager_visit": "site_id",
}


class Estado:
    """Tokens, seen client ids and the files where what arrives is kept."""

    def __init__(self, datos):
        self.datos = datos
        self.candado = threading.Lock()
        self.accesos = {}  # access token -> (user id, expires at)
        self.refrescos = {}  # refresh token -> user key
        self.vistos = set()  # offline-sync client ids already inserted
        with open(os.path.join(AQUI, "usuarios.json"), encoding="utf-8") as f:
            self.usuarios = json.load(f)
        os.makedirs(datos, exist_ok=True)

    def anotar(self, tipo, fila):
        """Appends one row to datos/<tipo>.json."""
        ruta = os.path.join(self.datos, tipo + ".json")
        with self.candado:
            filas = []
            if os.path.exists(ruta):
                with open(ruta, encoding="utf-8") as f:
                    filas = json.load(f)
            filas.append(fila)
            with open(ruta, "w", encoding="utf-8") as f:
                json.dump(filas, f, ensure_ascii=False, indent=1)

    def emitir(self, usuario):
        """A new access token (one hour) and refresh token for the user key."""
        acceso, refresco = secrets.token_hex(16), secrets.token_hex(16)
        vence = int(time.time()) + VIGENCIA_S
        with self.candado:
            self.accesos[acceso] = (self.usuarios[usuario]["profile"]["id"], vence)
            self.refrescos[refresco] = usuario
        return acceso, refresco, vence

    def usuario_del_token(self, cabecera):
        """The user id behind a live bearer token, or None."""
        m = re.match(r"Bearer (\S+)$", cabecera or "")
        fila = self.accesos.get(m.group(1)) if m else None
        return fila[0] if fila and fila[1] > time.time() else None


class Manejador(BaseHTTPRequestHandler):
    estado = None  # set by main

    def log_message(self, formato, *args):
        pass

    # --- answers -----------------------------------------------------------------------------
    def responder(self, codigo, cuerpo, tipo="application/json"):
        datos = cuerpo if isinstance(cuerpo, bytes) else (
            cuerpo.encode() if isinstance(cuerpo, str) else json.dumps(cuerpo, ensure_ascii=False).encode())
        self.send_response(codigo)
        self.send_header("Content-Type", tipo)
        self.send_header("Content-Length", str(len(datos)))
        self.end_headers()
        self.wfile.write(datos)

    def cuerpo(self):
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def base(self):
        return "http://" + (self.headers.get("Host") or "127.0.0.1")

    def con_token(self):
        uid = self.estado.usuario_del_token(self.headers.get("Authorization"))
        if uid is None:
            self.responder(401, {"error": "Token inválido o vencido."})
        return uid

    # --- GET ---------------------------------------------------------------------------------
    def do_GET(self):
        url = urlparse(self.path)
        if url.path == "/":
            return self.responder(200, self.pagina(), "text/html; charset=utf-8")
        if url.path == "/sesion":
            return self.sesion(parse_qs(url.query).get("usuario", [""])[0])
        if url.path == "/api/apk/config":
            uid = self.con_token()
            if uid is None:
                return
            self.estado.anotar("config_pedidos", {"usuario_id": uid, "at": int(time.time()),
                                                  "version_code": self.headers.get("X-Zenit-Version-Code")})
            with open(os.path.join(AQUI, "config.json"), encoding="utf-8") as f:
                return self.responder(200, f.read())
        m = re.match(r"/storage/v1/object/public/([^/]+)/(.+)$", url.path)
        if m:
            ruta = os.path.join(self.estado.datos, "storage", m.group(1), m.group(2))
            if ".." in m.group(2) or not os.path.isfile(ruta):
                return self.responder(404, {"error": "No existe."})
            with open(ruta, "rb") as f:
                return self.responder(200, f.read(), "application/octet-stream")
        self.responder(404, {"error": "No existe."})

    def pagina(self):
        botones = "".join(
            f'<button onclick="entrar(\'{clave}\')">{u["profile"]["full_name"]} ({u["profile"]["role"]})</button><br>'
            for clave, u in self.estado.usuarios.items())
        return f"""<!doctype html><html><head><meta charset="utf-8"><title>Plataforma (stand-in)</title></head>
<body><h1>Plataforma de campo</h1><p>Elige con qué usuario entrar:</p>{botones}
<button onclick="ZenitSesion.clearSession()">Cerrar sesión</button>
<script>
function entrar(u) {{
  fetch('/sesion?usuario=' + u).then(r => r.text()).then(b => ZenitSesion.cacheSession(b));
}}
</script></body></html>"""

    def sesion(self, usuario):
        u = self.estado.usuarios.get(usuario)
        if u is None:
            return self.responder(404, {"error": "Usuario desconocido."})
        acceso, refresco, vence = self.estado.emitir(usuario)
        self.estado.anotar("sesiones", {"usuario": usuario, "usuario_id": u["profile"]["id"], "at": int(time.time())})
        bundle = {"session": {"access_token": acceso, "refresh_token": refresco, "expires_at": vence},
                  "config": {"supabase_url": self.base(), "anon_key": ANON_KEY}}
        bundle.update({k: u[k] for k in ("profile", "site", "sites", "checkpoints")})
        self.responder(200, bundle)

    # --- POST --------------------------------------------------------------------------------
    def do_POST(self):
        url = urlparse(self.path)
        if url.path == "/auth/v1/token":
            return self.refrescar(parse_qs(url.query).get("grant_type", [""])[0])
        m = re.match(r"/storage/v1/object/([^/]+)/(.+)$", url.path)
        if m:
            return self.guardar_objeto(m.group(1), m.group(2))
        if url.path == "/api/offline-sync":
            return self.sincronizar()
        if url.path == "/api/ubicaciones":
            return self.ubicaciones()
        if url.path == "/api/apk/eventos":
            return self.eventos()
        self.responder(404, {"error": "No existe."})

    def refrescar(self, grant):
        if self.headers.get("apikey") != ANON_KEY:
            return self.responder(401, {"error": "apikey inválida"})
        try:
            viejo = json.loads(self.cuerpo() or b"{}").get("refresh_token")
        except ValueError:
            viejo = None
        with self.estado.candado:
            usuario = self.estado.refrescos.pop(viejo, None) if grant == "refresh_token" else None
        if usuario is None:
            return self.responder(400, {"error": "invalid_grant", "error_description": "Refresh token desconocido"})
        acceso, refresco, vence = self.estado.emitir(usuario)
        self.estado.anotar("refrescos", {"usuario": usuario, "at": int(time.time())})
        self.responder(200, {"access_token": acceso, "refresh_token": refresco,
                             "expires_in": VIGENCIA_S, "expires_at": vence})

    def guardar_objeto(self, bucket, ruta):
        if self.headers.get("apikey") != ANON_KEY:
            return self.responder(401, {"error": "apikey inválida"})
        if self.con_token() is None:
            return
        if ".." in ruta:
            return self.responder(400, {"error": "Ruta inválida."})
        datos = self.cuerpo()
        destino = os.path.join(self.estado.datos, "storage", bucket, ruta)
        os.makedirs(os.path.dirname(destino), exist_ok=True)
        with open(destino, "wb") as f:
            f.write(datos)
        self.estado.anotar("objetos", {"bucket": bucket, "ruta": ruta, "bytes": len(datos),
                                       "tipo": self.headers.get("Content-Type")})
        self.responder(200, {"Key": f"{bucket}/{ruta}"})

    def json_con_token(self, tope=None):
        """(user id, JSON body) of an authorised request, or None once the error is answered."""
        uid = self.con_token()
        if uid is None:
            return None
        if tope is not None and int(self.headers.get("Content-Length") or 0) > tope:
            self.cuerpo()
            self.responder(413, {"error": "Lote demasiado grande."})
            return None
        try:
            return uid, json.loads(self.cuerpo() or b"{}")
        except ValueError:
            self.responder(400, {"error": "El cuerpo no es JSON."})
            return None

    def sincronizar(self):
        pedido = self.json_con_token()
        if pedido is None:
            return
        uid, cuerpo = pedido
        resultados = []
        for r in cuerpo.get("records") or []:
            cid, tipo, data = r.get("client_id"), r.get("type"), r.get("data") or {}
            if tipo not in REQUERIDOS:
                res = {"client_id": cid, "status": "error", "error": f"Tipo desconocido: {tipo}"}
            elif not data.get(REQUERIDOS[tipo]):
                res = {"client_id": cid, "status": "error", "error": f"Falta {REQUERIDOS[tipo]}"}
            elif cid in self.estado.vistos:
                res = {"client_id": cid, "status": "duplicate"}
            else:
                self.estado.vistos.add(cid)
                self.estado.anotar("registros", dict(r, usuario_id=uid))
                res = {"client_id": cid, "status": "inserted"}
            resultados.append(res)
        self.responder(200, {"results": resultados})

    def ubicaciones(self):
        pedido = self.json_con_token()
        if pedido is None:
            return
        uid, cuerpo = pedido
        resultados = []
        for u in cuerpo.get("ubicaciones") or []:
            lat, lng = u.get("lat"), u.get("lng")
            valida = isinstance(lat, (int, float)) and isinstance(lng, (int, float)) \
                and -90 <= lat <= 90 and -180 <= lng <= 180
            if valida:
                self.estado.anotar("ubicaciones", dict(u, usuario_id=uid, origen=cuerpo.get("origen")))
            resultados.append({"id": u.get("id"), "status": "inserted" if valida else "error"})
        self.responder(200, {"results": resultados})

    def eventos(self):
        pedido = self.json_con_token(tope=MAX_EVENTOS_BYTES)
        if pedido is None:
            return
        uid, cuerpo = pedido
        resultados = []
        for e in cuerpo.get("eventos") or []:
            self.estado.anotar("eventos", dict(e, recibido_de=uid))
            resultados.append({"id": e.get("id")})
        self.responder(200, {"results": resultados})


def main():
    p = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    p.add_argument("--puerto", type=int, default=8787)
    p.add_argument("--datos", default=None, help="folder for what arrives (a temporary one by default)")
    a = p.parse_args()
    datos = a.datos or tempfile.mkdtemp(prefix="stub-servidor-")
    Manejador.estado = Estado(datos)
    servidor = ThreadingHTTPServer(("127.0.0.1", a.puerto), Manejador)
    print(f"stand-in en http://127.0.0.1:{a.puerto} — datos en {datos}", flush=True)
    servidor.serve_forever()


if __name__ == "__main__":
    main()
