#!/usr/bin/env python3
"""Stand-in for the sync server that the app uploads health data to (its /api/health endpoints).
Rows are kept in memory. Usage: python3 stubs/server.py PORT KEY"""
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from threading import Lock

metrics = set()  # (type, timestamp) of each metric row held
workouts = {}  # source_id -> workout row
sleep = {}  # source_id -> sleep row
lock = Lock()


def add_metrics(rows):
    inserted, breakdown = 0, {}
    for row in rows:
        key = (row.get("type"), row.get("timestamp"))
        counts = breakdown.setdefault(row.get("type"), {"inserted": 0, "skipped": 0})
        new = key not in metrics
        metrics.add(key)
        inserted += new
        counts["inserted" if new else "skipped"] += 1
    return {"inserted": inserted, "skipped": len(rows) - inserted, "breakdown": breakdown}


def add_workouts(rows):
    # Held health_connect workouts that start inside the upload's range and are not in it are gone.
    sent = {row.get("source_id") for row in rows}
    starts = [row["start_time"] for row in rows if row.get("start_time")]
    cleaned = 0
    if starts:
        first, last = min(starts), max(starts)
        for source_id, held in list(workouts.items()):
            if (held.get("source") == "health_connect" and source_id not in sent
                    and first <= held.get("start_time", "") <= last):
                del workouts[source_id]
                cleaned += 1
    inserted, breakdown = 0, {}
    for row in rows:
        counts = breakdown.setdefault(row.get("type"), {"inserted": 0, "skipped": 0})
        new = row.get("source_id") not in workouts
        workouts.setdefault(row.get("source_id"), row)
        inserted += new
        counts["inserted" if new else "skipped"] += 1
    return {"inserted": inserted, "skipped": len(rows) - inserted, "cleaned": cleaned, "breakdown": breakdown}


def add_sleep(rows):
    inserted = 0
    for row in rows:
        inserted += row.get("source_id") not in sleep
        sleep.setdefault(row.get("source_id"), row)
    return {"inserted": inserted, "skipped": len(rows) - inserted}


ENDPOINTS = {"/api/health/metrics": ("metrics", add_metrics),
             "/api/health/workouts": ("workouts", add_workouts),
             "/api/health/sleep": ("sleep", add_sleep)}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        rows, answer = [], {}
        if self.path not in ENDPOINTS:
            status, answer = 404, {"error": "not found"}
        elif self.headers.get("X-API-Key") != self.server.key:
            status, answer = 401, {"error": "invalid API key"}
        else:
            field, add = ENDPOINTS[self.path]
            try:
                rows = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))[field]
                with lock:
                    status, answer = 200, add(rows)
            except (ValueError, KeyError, TypeError) as e:
                status, answer = 400, {"error": f"bad body: {e}"}
        body = json.dumps(answer).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)
        print(f"{self.path} {status} rows={len(rows)} inserted={answer.get('inserted', 0)} "
              f"skipped={answer.get('skipped', 0)} cleaned={answer.get('cleaned', 0)}", flush=True)

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    if len(sys.argv) != 3:
        sys.exit("usage: server.py PORT KEY")
    server = ThreadingHTTPServer(("localhost", int(sys.argv[1])), Handler)
    server.key = sys.argv[2]
    print(f"health sync server on port {sys.argv[1]}", flush=True)
    server.serve_forever()
