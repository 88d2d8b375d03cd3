#!/usr/bin/env python3
"""Stand-in for a DLNA/UPnP MediaRenderer device (a TV) on loopback only.

Answers SSDP M-SEARCH on UDP 127.0.0.1:1900 by unicast (it never joins or sends to a
multicast group), serves the device description on HTTP 127.0.0.1:49152 and handles the
AVTransport actions SetAVTransportURI, Play, Pause, Stop and GetTransportInfo.
Each state change is printed and written to stubs/run/renderer-state.json (relative to the
current directory, the project root) so a test run can read it.

Usage: python3 stubs/dlna_renderer.py [--ssdp-port 1900] [--http-port 49152]
"""
import argparse
import json
import os
import socket
import threading
import xml.etree.ElementTree as ET
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from xml.sax.saxutils import escape

HOST = "127.0.0.1"
UUID = "uuid:5f1c2a4e-0000-4000-8000-00000000d1a0"
AVT = "urn:schemas-upnp-org:service:AVTransport:1"
RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1"
STATE_FILE = os.path.join("stubs", "run", "renderer-state.json")

lock = threading.Lock()
state = {"state": "NO_MEDIA_PRESENT", "uri": "", "title": ""}


def save(reason):
    """Logs the current state and writes it atomically to STATE_FILE. Caller holds lock."""
    print(f"[renderer] {reason}: {state['state']} uri={state['uri']!r} title={state['title']!r}", flush=True)
    tmp = STATE_FILE + ".tmp"
    with open(tmp, "w", encoding="utf-8") as f:
        json.dump(state, f, ensure_ascii=False)
    os.replace(tmp, STATE_FILE)


def description(http_port):
    return f"""<?xml version="1.0" encoding="utf-8"?>
<root xmlns="urn:schemas-upnp-org:device-1-0">
  <specVersion><major>1</major><minor>0</minor></specVersion>
  <URLBase>http://{HOST}:{http_port}/</URLBase>
  <device>
    <deviceType>{RENDERER}</deviceType>
    <friendlyName>客厅电视（模拟）</friendlyName>
    <manufacturer>Stub</manufacturer>
    <modelName>Renderer Stub</modelName>
    <UDN>{UUID}</UDN>
    <serviceList>
      <service>
        <serviceType>{AVT}</serviceType>
        <serviceId>urn:upnp-org:serviceId:AVTransport</serviceId>
        <SCPDURL>/AVTransport/scpd.xml</SCPDURL>
        <controlURL>/AVTransport/control</controlURL>
        <eventSubURL>/AVTransport/event</eventSubURL>
      </service>
    </serviceList>
  </device>
</root>
"""


def local(tag):
    return tag.rsplit("}", 1)[-1]


def didl_title(metadata):
    """dc:title from a DIDL-Lite string, or "" when absent or unreadable."""
    try:
        for el in ET.fromstring(metadata).iter():
            if local(el.tag) == "title":
                return el.text or ""
    except ET.ParseError:
        pass
    return ""


def act(action, args):
    """Applies one action; returns (extra response XML, None) or (None, (code, description))."""
    with lock:
        s = state["state"]
        if action == "SetAVTransportURI":
            state["uri"] = args.get("CurrentURI", "")
            state["title"] = didl_title(args.get("CurrentURIMetaData", ""))
            state["state"] = "STOPPED"
        elif action == "Play":
            if not state["uri"]:
                return None, (701, "Transition not available")
            state["state"] = "PLAYING"
        elif action == "Pause":
            if s != "PLAYING":
                return None, (701, "Transition not available")
            state["state"] = "PAUSED_PLAYBACK"
        elif action == "Stop":
            if s == "NO_MEDIA_PRESENT":
                return None, (701, "Transition not available")
            state["state"] = "STOPPED"
        elif action == "GetTransportInfo":
            return (f"<CurrentTransportState>{s}</CurrentTransportState>"
                    "<CurrentTransportStatus>OK</CurrentTransportStatus>"
                    "<CurrentSpeed>1</CurrentSpeed>"), None
        else:
            return None, (401, "Invalid Action")
        save(action)
        return "", None


def soap(inner):
    return ('<?xml version="1.0" encoding="utf-8"?>'
            '<s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/" '
            's:encodingStyle="http://schemas.xmlsoap.org/soap/encoding/">'
            f"<s:Body>{inner}</s:Body></s:Envelope>")


def fault(code, text):
    return soap("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring>"
                '<detail><UPnPError xmlns="urn:schemas-upnp-org:control-1-0">'
                f"<errorCode>{code}</errorCode><errorDescription>{escape(text)}</errorDescription>"
                "</UPnPError></detail></s:Fault>")


class Handler(BaseHTTPRequestHandler):
    def send(self, status, body):
        data = body.encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", 'text/xml; charset="utf-8"')
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        if self.path == "/description.xml":
            self.send(200, description(self.server.server_address[1]))
        else:
            self.send_error(404)

    def do_POST(self):
        if self.path != "/AVTransport/control":
            self.send_error(404)
            return
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        header = (self.headers.get("SOAPACTION") or "").strip().strip('"')
        try:
            call = next(iter(next(el for el in ET.fromstring(body) if local(el.tag) == "Body")))
        except (ET.ParseError, StopIteration):
            self.send(500, fault(401, "Invalid Action"))
            return
        action = local(call.tag)
        # The SOAPACTION header must name the same service and action as the body.
        if header != f"{AVT}#{action}":
            self.send(500, fault(401, "Invalid Action"))
            return
        extra, error = act(action, {local(el.tag): el.text or "" for el in call})
        if error:
            print(f"[renderer] {action} refused: {error[0]} {error[1]}", flush=True)
            self.send(500, fault(*error))
        else:
            self.send(200, soap(f'<u:{action}Response xmlns:u="{AVT}">{extra}</u:{action}Response>'))


def ssdp(sock, http_port):
    """Answers matching M-SEARCH requests by unicast to the sender."""
    types = ["upnp:rootdevice", RENDERER, AVT]
    while True:
        data, sender = sock.recvfrom(8192)
        lines = data.decode("utf-8", "replace").split("\r\n")
        if not lines[0].upper().startswith("M-SEARCH"):
            continue
        headers = {k.strip().upper(): v.strip() for k, _, v in (l.partition(":") for l in lines[1:] if ":" in l)}
        st = headers.get("ST", "")
        for t in types if st == "ssdp:all" else [st] if st in types else []:
            usn = f"{UUID}::{t}"
            reply = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\n"
                     f"LOCATION: http://{HOST}:{http_port}/description.xml\r\n"
                     f"SERVER: Linux UPnP/1.0 RendererStub/1.0\r\nST: {t}\r\nUSN: {usn}\r\n\r\n")
            sock.sendto(reply.encode("utf-8"), sender)
            print(f"[renderer] M-SEARCH from {sender[0]}:{sender[1]} answered ST={t}", flush=True)


def main():
    parser = argparse.ArgumentParser(description="Loopback DLNA/UPnP MediaRenderer stand-in")
    parser.add_argument("--ssdp-port", type=int, default=1900)
    parser.add_argument("--http-port", type=int, default=49152)
    args = parser.parse_args()

    os.makedirs(os.path.dirname(STATE_FILE), exist_ok=True)
    with lock:
        save("start")
    sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    sock.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    sock.bind((HOST, args.ssdp_port))
    threading.Thread(target=ssdp, args=(sock, args.http_port), daemon=True).start()
    server = ThreadingHTTPServer((HOST, args.http_port), Handler)
    print(f"[renderer] SSDP udp://{HOST}:{args.ssdp_port}, HTTP http://{HOST}:{args.http_port}", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
