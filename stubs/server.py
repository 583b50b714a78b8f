#!/usr/bin/env python3
"""Stand-ins for the three outside servers the app talks to, for tests and local runs.

One small program (Python 3, standard library only) serving on loopback, 127.0.0.1, at port
54321 (or the port given as the first argument or in STUBS_PORT). The app's settings
(src/main/res/values/config.xml) point at it. Its data comes from seed.json beside this file and
lives in memory; POST /__reset puts it back to the seed.

1. Store backend: stands in for Supabase (PostgREST REST + RPC and anonymous sign-in), as called
   by data/Supabase.kt and the repositories.
   - POST /auth/v1/signup and POST /auth/v1/token?grant_type=refresh_token issue a session
     (access_token, refresh_token, expires_in, user) for the anon key in `apikey`. The access
     token is a signed JWT whose `sub` claim is the user id.
   - GET /rest/v1/<table>?select=..&<col>=eq.<v>|gte.<v>&order=<col>.asc|desc&limit=N on
     inv_businesses, inv_locations, inv_staff, inv_categories, inv_product_stock_summary (a view
     of products, categories and stock, with total_stock and stock_status), inv_sales,
     inv_stock_movements. POST (insert) on inv_staff and inv_categories; PATCH ?id=eq.X on
     inv_staff, inv_products, inv_categories and inv_sales. Both answer with the rows.
   - POST /rest/v1/rpc/inv_rpc_commit_sale, inv_rpc_create_product, inv_rpc_adjust_stock,
     inv_rpc_change_price answer {"ok": ..., "message"|"sale"|"product"|"quantity"}.
   A wrong apikey, or a REST/RPC call without an access token issued here, gets 401.
2. Confirm App (M-Pesa confirmation API, data/ConfirmAppClient.kt):
   GET /api/integration/live?limit=N and POST /api/integration/claim, with the x-client-code and
   x-integration-key headers of the seed; a claim lowers the payment's remaining amount.
3. SMS gateway behind data/FikiaSms.kt: POST /sms/v1/send {"to", "message"} with the key in
   x-api-key keeps the message; GET /sms/v1/sent lists what was sent.

Tests: POST /__reset (back to the seed), GET /__state (all tables, payments and sent SMS).
Seed PINs and keys are listed in seed.json ("_about", "anon_key", "confirm_app", "sms").
"""

import base64
import copy
import hashlib
import hmac
import json
import os
import secrets
import sys
import threading
import time
import uuid
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, urlsplit

SEED_FILE = os.path.join(os.path.dirname(os.path.abspath(__file__)), "seed.json")
LOCK = threading.Lock()
JWT_SECRET = secrets.token_bytes(32)  # tokens of an earlier run are refused
TOKEN_SECONDS = 3600

# Columns of each table the app touches; inv_stock and inv_price_changes are kept behind the RPCs.
COLUMNS = {
    "inv_businesses": ["id", "name", "code", "currency", "active"],
    "inv_locations": ["id", "business_id", "name", "code", "active"],
    "inv_staff": ["id", "business_id", "display_name", "role", "pin_hash", "active", "created_at"],
    "inv_categories": ["id", "business_id", "name", "code", "gender", "active", "created_at"],
    "inv_products": ["id", "business_id", "category_id", "sku", "name", "size", "colour", "brand",
                     "current_price", "minimum_stock", "active", "created_at"],
    "inv_stock": ["product_id", "location_id", "quantity"],
    "inv_stock_movements": ["id", "business_id", "location_id", "product_id", "movement_type",
                            "quantity", "notes", "created_at"],
    "inv_sales": ["id", "business_id", "location_id", "checkout_intent_id", "receipt_no",
                  "cashier_id", "cashier_name", "items", "total", "payment_method",
                  "amount_tendered", "change_due", "payment_reference", "status", "created_at"],
    "inv_price_changes": ["id", "product_id", "old_price", "new_price", "reason", "created_at"],
    "inv_product_stock_summary": ["id", "business_id", "sku", "name", "category_id", "category_name",
                                  "category_code", "size", "colour", "brand", "current_price",
                                  "total_stock", "minimum_stock", "stock_status", "active"],
}
READABLE = {"inv_businesses", "inv_locations", "inv_staff", "inv_categories",
            "inv_product_stock_summary", "inv_sales", "inv_stock_movements"}
INSERTABLE = {"inv_staff", "inv_categories"}
PATCHABLE = {"inv_staff", "inv_products", "inv_categories", "inv_sales"}
MOVEMENT_TYPES = {"opening_stock", "purchase", "return", "adjustment_in", "transfer_in",
                  "sale", "damage", "loss", "adjustment_out", "transfer_out"}

state = {}
sessions = {"refresh": {}}  # refresh token -> user id; survives /__reset


class ApiError(Exception):
    def __init__(self, status, body):
        super().__init__(str(body))
        self.status, self.body = status, body


def pg_error(status, message, code="PGRST000"):
    return ApiError(status, {"code": code, "message": message, "details": None, "hint": None})


def now_iso():
    return datetime.now(timezone.utc).isoformat(timespec="milliseconds").replace("+00:00", "Z")


def load_seed():
    with open(SEED_FILE, encoding="utf-8") as f:
        seed = json.load(f)
    tables = copy.deepcopy(seed["store"]["tables"])
    for name, rows in tables.items():
        tables[name] = [{c: row.get(c) for c in COLUMNS[name]} for row in rows]
    state.clear()
    state.update({
        "anon_key": seed["store"]["anon_key"],
        "tables": tables,
        "confirm": copy.deepcopy(seed["confirm_app"]),
        "sms_key": seed["sms"]["api_key"],
        "sms_sent": [],
    })


# ---- store backend: auth ---------------------------------------------------------------------

def b64url(data):
    return base64.urlsafe_b64encode(data).rstrip(b"=").decode()


def sign(text):
    return b64url(hmac.new(JWT_SECRET, text.encode(), hashlib.sha256).digest())


def issue_session(user_id):
    now = int(time.time())
    head = b64url(json.dumps({"alg": "HS256", "typ": "JWT"}).encode())
    body = b64url(json.dumps({"sub": user_id, "role": "authenticated", "is_anonymous": True,
                              "iat": now, "exp": now + TOKEN_SECONDS}).encode())
    refresh = secrets.token_urlsafe(24)
    sessions["refresh"][refresh] = user_id
    return {"access_token": f"{head}.{body}.{sign(head + '.' + body)}", "token_type": "bearer",
            "expires_in": TOKEN_SECONDS, "expires_at": now + TOKEN_SECONDS, "refresh_token": refresh,
            "user": {"id": user_id, "aud": "authenticated", "role": "authenticated",
                     "is_anonymous": True}}


def check_apikey(headers):
    if (headers.get("apikey") or "") != state["anon_key"]:
        raise ApiError(401, {"message": "Invalid API key", "hint": "Double check your apikey."})


def check_token(headers):
    check_apikey(headers)
    auth = headers.get("Authorization") or ""
    parts = auth[7:].split(".") if auth.startswith("Bearer ") else []
    if len(parts) != 3 or not hmac.compare_digest(sign(parts[0] + "." + parts[1]), parts[2]):
        raise pg_error(401, "Invalid JWT", "PGRST301")
    claims = json.loads(base64.urlsafe_b64decode(parts[1] + "=" * (-len(parts[1]) % 4)))
    if claims.get("exp", 0) <= time.time():
        raise pg_error(401, "JWT expired", "PGRST303")


def auth_signup(headers, query, body):
    check_apikey(headers)
    return 200, issue_session(str(uuid.uuid4()))


def auth_token(headers, query, body):
    check_apikey(headers)
    if query.get("grant_type") != "refresh_token":
        raise ApiError(400, {"error": "unsupported_grant_type"})
    user_id = sessions["refresh"].pop(str((body or {}).get("refresh_token", "")), None)
    if user_id is None:
        raise ApiError(400, {"error": "invalid_grant", "error_description": "Invalid Refresh Token"})
    return 200, issue_session(user_id)


# ---- store backend: REST ---------------------------------------------------------------------

def find(table, **match):
    return next((r for r in state["tables"][table] if all(r[k] == v for k, v in match.items())), None)


def stock_of(product_id, location_id=None):
    return sum(s["quantity"] for s in state["tables"]["inv_stock"]
               if s["product_id"] == product_id and location_id in (None, s["location_id"]))


def stock_status(total, minimum):
    return "out_of_stock" if total <= 0 else "low_stock" if total <= (minimum or 0) else "in_stock"


def summary_rows():
    rows = []
    for p in state["tables"]["inv_products"]:
        cat = find("inv_categories", id=p["category_id"]) or {}
        total = stock_of(p["id"])
        rows.append({"id": p["id"], "business_id": p["business_id"], "sku": p["sku"],
                     "name": p["name"], "category_id": p["category_id"],
                     "category_name": cat.get("name"), "category_code": cat.get("code"),
                     "size": p["size"], "colour": p["colour"], "brand": p["brand"],
                     "current_price": p["current_price"], "total_stock": total,
                     "minimum_stock": p["minimum_stock"],
                     "stock_status": stock_status(total, p["minimum_stock"]), "active": p["active"]})
    return rows


def as_text(value):
    if isinstance(value, bool):
        return "true" if value else "false"
    return "null" if value is None else str(value)


def order_key(value):
    """Comparable form: a timestamp, then a number, then text."""
    if isinstance(value, (int, float)) and not isinstance(value, bool):
        return (1, value)
    text = as_text(value)
    try:
        ts = datetime.fromisoformat(text)
        return (0, (ts if ts.tzinfo else ts.replace(tzinfo=timezone.utc)).timestamp())
    except ValueError:
        pass
    try:
        return (1, float(text))
    except ValueError:
        return (2, text)


def check_column(table, col):
    if col not in COLUMNS[table]:
        raise pg_error(400, f"column {table}.{col} does not exist", "42703")


def filtered(table, query):
    rows = summary_rows() if table == "inv_product_stock_summary" else state["tables"][table]
    for col, cond in query.items():
        if col in ("select", "order", "limit"):
            continue
        check_column(table, col)
        op, _, value = cond.partition(".")
        if op == "eq":
            rows = [r for r in rows if as_text(r[col]) == value]
        elif op == "gte":
            rows = [r for r in rows if r[col] is not None and order_key(r[col]) >= order_key(value)]
        else:
            raise pg_error(400, f"operator {op} is not served by this stand-in")
    return rows


def select(table, rows, query):
    cols = [c.strip() for c in query.get("select", "*").split(",") if c.strip()]
    if cols == ["*"]:
        cols = COLUMNS[table]
    for c in cols:
        check_column(table, c)
    return [{c: copy.deepcopy(r[c]) for c in cols} for r in rows]


def rest_get(table, query):
    if table not in READABLE:
        raise pg_error(404, f'relation "public.{table}" does not exist', "42P01")
    rows = filtered(table, query)
    if "order" in query:
        col, _, direction = query["order"].partition(".")
        check_column(table, col)
        rows = sorted(rows, key=lambda r: (r[col] is None, order_key(r[col])),
                      reverse=direction == "desc")
    if "limit" in query:
        rows = rows[:int(query["limit"])]
    return select(table, rows, query)


def rest_insert(table, body):
    if table not in INSERTABLE:
        raise pg_error(405, f"insert into {table} is not served by this stand-in")
    out = []
    for item in body if isinstance(body, list) else [body]:
        for col in item:
            check_column(table, col)
        row = {c: item.get(c) for c in COLUMNS[table]}
        row["id"] = row["id"] or str(uuid.uuid4())
        row["active"] = True if row["active"] is None else row["active"]
        row["created_at"] = row["created_at"] or now_iso()
        state["tables"][table].append(row)
        out.append(copy.deepcopy(row))
    return out


def rest_patch(table, query, body):
    if table not in PATCHABLE:
        raise pg_error(405, f"update of {table} is not served by this stand-in")
    if not any(k not in ("select", "order", "limit") for k in query):
        raise pg_error(400, "UPDATE requires a WHERE clause", "21000")
    for col in body:
        check_column(table, col)
        if col == "id":
            raise pg_error(400, "id cannot be changed")
    rows = filtered(table, query)
    for row in rows:
        row.update(copy.deepcopy(body))
    return [copy.deepcopy(r) for r in rows]


# ---- store backend: RPC ----------------------------------------------------------------------

def refuse(message):
    return {"ok": False, "message": message}


def arg(args, name):
    if args.get(name) is None:
        raise pg_error(400, f"argument {name} is required", "PGRST202")
    return args[name]


def shop(args):
    biz = find("inv_businesses", id=arg(args, "p_business_id"))
    loc = find("inv_locations", id=arg(args, "p_location_id"))
    if biz is None or loc is None or loc["business_id"] != biz["id"]:
        return None
    return biz, loc


def move_stock(product, location_id, delta, movement_type, notes):
    stock = find("inv_stock", product_id=product["id"], location_id=location_id)
    if stock is None:
        stock = {"product_id": product["id"], "location_id": location_id, "quantity": 0}
        state["tables"]["inv_stock"].append(stock)
    stock["quantity"] += delta
    state["tables"]["inv_stock_movements"].append({
        "id": str(uuid.uuid4()), "business_id": product["business_id"], "location_id": location_id,
        "product_id": product["id"], "movement_type": movement_type, "quantity": abs(delta),
        "notes": notes, "created_at": now_iso()})
    return stock["quantity"]


def product_out(p):
    keep = ("id", "sku", "name", "category_id", "size", "colour", "brand", "current_price",
            "minimum_stock", "active")
    return {k: p[k] for k in keep}


def rpc_commit_sale(args):
    intent = arg(args, "p_checkout_intent_id")
    done = find("inv_sales", checkout_intent_id=intent)
    if done is not None:  # a retried checkout gets the sale it already made
        return {"ok": True, "sale": copy.deepcopy(done)}
    where = shop(args)
    if where is None:
        return refuse("Unknown business or location.")
    biz, loc = where
    items, need = [], {}
    for item in arg(args, "p_items"):
        product = find("inv_products", id=item.get("product_id"), business_id=biz["id"])
        qty = int(item.get("qty") or 0)
        if product is None:
            return refuse(f"Item {item.get('sku') or item.get('product_id')} is not in this shop.")
        if qty <= 0:
            return refuse(f"Quantity of {product['name']} must be at least 1.")
        need[product["id"]] = need.get(product["id"], 0) + qty
        items.append({"product_id": product["id"], "sku": item.get("sku") or product["sku"],
                      "name": item.get("name") or product["name"], "qty": qty,
                      "unit_price": float(item.get("unit_price", product["current_price"]))})
    if not items:
        return refuse("Cart is empty.")
    for product_id, qty in need.items():
        have = stock_of(product_id, loc["id"])
        if qty > have:
            product = find("inv_products", id=product_id)
            return refuse(f"{product['name']} ({product['sku']}) only has {have} in stock.")
    total = round(sum(i["qty"] * i["unit_price"] for i in items), 2)
    tendered = float(args.get("p_amount_tendered") or 0)
    sale = {"id": str(uuid.uuid4()), "business_id": biz["id"], "location_id": loc["id"],
            "checkout_intent_id": intent, "receipt_no": arg(args, "p_receipt_no"),
            "cashier_id": args.get("p_cashier_id"), "cashier_name": args.get("p_cashier_name"),
            "items": items, "total": total,
            "payment_method": args.get("p_payment_method") or "cash", "amount_tendered": tendered,
            "change_due": round(max(0.0, tendered - total), 2),
            "payment_reference": args.get("p_payment_reference"), "status": "completed",
            "created_at": now_iso()}
    for i in items:
        move_stock(find("inv_products", id=i["product_id"]), loc["id"], -i["qty"], "sale",
                   sale["receipt_no"])
    state["tables"]["inv_sales"].append(sale)
    return {"ok": True, "sale": copy.deepcopy(sale)}


def rpc_create_product(args):
    where = shop(args)
    if where is None:
        return refuse("Unknown business or location.")
    biz, loc = where
    cat = find("inv_categories", id=arg(args, "p_category_id"), business_id=biz["id"])
    name = str(arg(args, "p_name")).strip()
    price, qty = float(arg(args, "p_price")), int(args.get("p_opening_qty") or 0)
    if cat is None:
        return refuse("Pick a category.")
    if not name or price <= 0 or qty < 0:
        return refuse("Enter a name, a price above 0 and an opening quantity of 0 or more.")
    prefix = cat["code"] + "-"
    taken = [int(p["sku"][len(prefix):]) for p in state["tables"]["inv_products"]
             if p["business_id"] == biz["id"] and p["sku"].startswith(prefix)
             and p["sku"][len(prefix):].isdigit()]
    product = {"id": str(uuid.uuid4()), "business_id": biz["id"], "category_id": cat["id"],
               "sku": f"{prefix}{max(taken, default=0) + 1:03d}", "name": name,
               "size": args.get("p_size"), "colour": args.get("p_colour"),
               "brand": args.get("p_brand"), "current_price": price,
               "minimum_stock": int(args.get("p_minimum_stock") or 0), "active": True,
               "created_at": now_iso()}
    state["tables"]["inv_products"].append(product)
    state["tables"]["inv_stock"].append(
        {"product_id": product["id"], "location_id": loc["id"], "quantity": 0})
    if qty > 0:
        move_stock(product, loc["id"], qty, "opening_stock", None)
    return {"ok": True, "product": product_out(product), "quantity": qty}


def rpc_adjust_stock(args):
    where = shop(args)
    if where is None:
        return refuse("Unknown business or location.")
    biz, loc = where
    product = find("inv_products", id=arg(args, "p_product_id"), business_id=biz["id"])
    delta, kind = int(arg(args, "p_quantity")), arg(args, "p_movement_type")
    if product is None:
        return refuse("Item not found.")
    if kind not in MOVEMENT_TYPES or kind == "sale":
        return refuse(f"Unknown stock movement type: {kind}.")
    if delta == 0:
        return refuse("Quantity must not be 0.")
    have = stock_of(product["id"], loc["id"])
    if have + delta < 0:
        return refuse(f"{product['name']} only has {have} in stock.")
    left = move_stock(product, loc["id"], delta, kind, args.get("p_notes"))
    return {"ok": True, "quantity": left}


def rpc_change_price(args):
    product = find("inv_products", id=arg(args, "p_product_id"))
    price = float(arg(args, "p_new_price"))
    if product is None:
        return refuse("Item not found.")
    if price <= 0:
        return refuse("Price must be above 0.")
    state["tables"]["inv_price_changes"].append({
        "id": str(uuid.uuid4()), "product_id": product["id"], "old_price": product["current_price"],
        "new_price": price, "reason": args.get("p_reason"), "created_at": now_iso()})
    product["current_price"] = price
    return {"ok": True, "product": product_out(product)}


RPCS = {"inv_rpc_commit_sale": rpc_commit_sale, "inv_rpc_create_product": rpc_create_product,
        "inv_rpc_adjust_stock": rpc_adjust_stock, "inv_rpc_change_price": rpc_change_price}


def rest(method, headers, path, query, body):
    check_token(headers)
    name = path[len("/rest/v1/"):]
    if method == "POST" and name.startswith("rpc/"):
        fn = RPCS.get(name[4:])
        if fn is None:
            raise pg_error(404, f"Could not find the function public.{name[4:]}", "PGRST202")
        return 200, fn(body or {})
    if name not in COLUMNS:
        raise pg_error(404, f'relation "public.{name}" does not exist', "42P01")
    if method == "GET":
        return 200, rest_get(name, query)
    if method == "POST":
        return 201, rest_insert(name, body or {})
    if method == "PATCH":
        return 200, rest_patch(name, query, body or {})
    raise pg_error(405, f"{method} is not served by this stand-in")


# ---- Confirm App -----------------------------------------------------------------------------

def check_client(headers):
    cfg = state["confirm"]
    if ((headers.get("x-client-code") or "").strip() != cfg["client_code"]
            or (headers.get("x-integration-key") or "").strip() != cfg["integration_key"]):
        raise ApiError(401, {"error": "Unknown client code or integration key."})


def confirm_live(headers, query, body):
    check_client(headers)
    limit = max(1, min(200, int(query.get("limit") or 40)))
    open_ = [p for p in state["confirm"]["payments"] if p["remainingKes"] > 0]
    open_.sort(key=lambda p: p.get("receivedAt") or "", reverse=True)
    return 200, {"ok": True, "data": [{k: v for k, v in p.items() if k != "claims"}
                                      for p in open_[:limit]]}


def confirm_claim(headers, query, body):
    check_client(headers)
    body = body or {}
    code = str(body.get("mpesaCode") or "").strip().upper()
    amount = int(body.get("claimAmountKes") or 0)
    payment = next((p for p in state["confirm"]["payments"] if p["mpesaCode"] == code), None)
    if payment is None:
        raise ApiError(404, {"error": f"No M-Pesa payment with code {code or '(none)'}."})
    if amount <= 0:
        raise ApiError(400, {"error": "Claim at least KES 1."})
    if amount > payment["remainingKes"]:
        raise ApiError(409, {"error": f"Only KES {payment['remainingKes']} is left on {code}."})
    payment["remainingKes"] -= amount
    payment.setdefault("claims", []).append({
        "orderNumber": body.get("orderNumber"), "reference": body.get("reference"),
        "amountKes": amount, "claimedAt": now_iso()})
    return 200, {"ok": True, "data": {"mpesaCode": code, "claimedKes": amount,
                                      "remainingKes": payment["remainingKes"]}}


# ---- SMS gateway -----------------------------------------------------------------------------

def sms_send(headers, query, body):
    if (headers.get("x-api-key") or "").strip() != state["sms_key"]:
        raise ApiError(401, {"ok": False, "error": "Invalid API key."})
    body = body or {}
    to = str(body.get("to") or "").replace(" ", "")
    message = str(body.get("message") or "")
    digits = to[1:] if to.startswith("+") else to
    if not digits.isdigit() or not 9 <= len(digits) <= 15:
        raise ApiError(400, {"ok": False, "error": f"Not a phone number: {to or '(none)'}."})
    if not message.strip():
        raise ApiError(400, {"ok": False, "error": "Message is empty."})
    sms = {"id": f"sms_{len(state['sms_sent']) + 1}", "to": to, "message": message,
           "sentAt": now_iso()}
    state["sms_sent"].append(sms)
    return 200, {"ok": True, "id": sms["id"]}


def sms_sent(headers, query, body):
    return 200, state["sms_sent"]


# ---- test hooks ------------------------------------------------------------------------------

def reset(headers, query, body):
    load_seed()
    return 200, {"ok": True}


def dump(headers, query, body):
    tables = dict(state["tables"], inv_product_stock_summary=summary_rows())
    return 200, {"store": tables, "confirm_payments": state["confirm"]["payments"],
                 "sms_sent": state["sms_sent"]}


ROUTES = {
    ("POST", "/auth/v1/signup"): auth_signup,
    ("POST", "/auth/v1/token"): auth_token,
    ("GET", "/api/integration/live"): confirm_live,
    ("POST", "/api/integration/claim"): confirm_claim,
    ("POST", "/sms/v1/send"): sms_send,
    ("GET", "/sms/v1/sent"): sms_sent,
    ("POST", "/__reset"): reset,
    ("GET", "/__state"): dump,
}


class Handler(BaseHTTPRequestHandler):
    def handle_any(self, method):
        url = urlsplit(self.path)
        query = dict(parse_qsl(url.query, keep_blank_values=True))
        try:
            raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
            try:
                body = json.loads(raw) if raw.strip() else None
            except ValueError:
                raise pg_error(400, "Body is not JSON", "PGRST102")
            with LOCK:
                if url.path.startswith("/rest/v1/"):
                    status, out = rest(method, self.headers, url.path, query, body)
                elif (method, url.path) in ROUTES:
                    status, out = ROUTES[(method, url.path)](self.headers, query, body)
                else:
                    raise ApiError(404, {"error": f"{method} {url.path} is not served here."})
        except ApiError as e:
            status, out = e.status, e.body
        except (ValueError, TypeError, KeyError, AttributeError) as e:
            status, out = 400, {"message": f"Bad request: {e!r}", "error": f"Bad request: {e!r}"}
        data = json.dumps(out).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        self.handle_any("GET")

    def do_POST(self):
        self.handle_any("POST")

    def do_PATCH(self):
        self.handle_any("PATCH")


def main():
    port = int(sys.argv[1] if len(sys.argv) > 1 else os.environ.get("STUBS_PORT", "54321"))
    load_seed()
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print(f"stand-ins serving on http://127.0.0.1:{port}", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
