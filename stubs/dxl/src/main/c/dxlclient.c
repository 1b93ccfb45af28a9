/*
 * Stand-in for the DXL client library (libdxlclient) and for the DXL fabric it connects to.
 * Written from its callers in 007_dxl: com.belbeno.dxl.lib.DxlClient binds these functions
 * through JNA direct mapping, com.belbeno.dxl.Client calls them.
 *
 * The fabric is in-process: connections, topic subscriptions, services and pending requests live
 * in this library, and one dispatcher thread hands every message to its callback, as a network
 * client's receive thread would. Events also come from outside on a loopback TCP port, one
 * command a line:
 *   <topic>\t<payload>   publishes <payload> on <topic>; answers "OK <n>", n = subscriptions reached
 *   DROP                 the fabric goes away: every connection is lost; answers "OK"
 *   RESTORE              the fabric is back: connections lost by DROP connect again; answers "OK"
 * anything else answers "ERR <reason>". The port is the environment variable DXL_FABRIC_PORT, or a
 * free one when it is unset; the bound port is in the exported int dxl_fabric_port and is logged.
 * Connection changes are reported through the logger callback; callers poll isConnected.
 */
#include <arpa/inet.h>
#include <netinet/in.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/types.h>
#include <unistd.h>

typedef void (*dxl_callback)(const char *message);
typedef void (*dxl_service_callback)(const char *requestId, const char *payload);

struct connection {
    int id;
    int wanted;              /* dxlConnectClient called and dxlDisconnectClient not since */
    struct connection *next;
};

struct subscription {
    long id;
    int conn;
    char *topic;
    dxl_callback cb;
    struct subscription *next;
};

struct metadata {
    char *key;
    char *value;
    struct metadata *next;
};

struct service {
    char *id;
    int conn;
    char *topic;
    dxl_service_callback cb;
    int started;
    struct metadata *metadata;
    struct service *next;
};

struct pending_request {
    char *id;
    int conn;
    dxl_callback cb;
    struct pending_request *next;
};

enum delivery_kind { EVENT, REQUEST, RESPONSE };

struct delivery {
    enum delivery_kind kind;
    long subscription;       /* EVENT */
    char *service;           /* REQUEST */
    char *requestId;         /* REQUEST */
    int conn;                /* RESPONSE */
    dxl_callback cb;         /* RESPONSE */
    char *message;
    struct delivery *next;
};

int dxl_fabric_port = 0;

static pthread_mutex_t fabric_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t queue_ready = PTHREAD_COND_INITIALIZER;
/* Held by the dispatcher while a callback runs, so a caller that drops a callback can wait for it. */
static pthread_mutex_t delivery_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_once_t fabric_once = PTHREAD_ONCE_INIT;
static pthread_t dispatcher;
static int dispatcher_running = 0;

static dxl_callback logger = NULL;
static int fabric_up = 1;
static int next_connection_id = 1;
static long next_subscription_id = 1;
static long next_service_id = 1;
static long next_request_id = 1;
static struct connection *connections = NULL;
static struct subscription *subscriptions = NULL;
static struct service *services = NULL;
static struct pending_request *pending_requests = NULL;
static struct delivery *queue_head = NULL;
static struct delivery *queue_tail = NULL;

static void dxl_log(const char *format, ...)
{
    char message[1024];
    va_list args;
    dxl_callback log = logger;

    if (log == NULL) {
        return;
    }
    va_start(args, format);
    vsnprintf(message, sizeof(message), format, args);
    va_end(args);
    log(message);
}

static char *copy(const char *text)
{
    return strdup(text == NULL ? "" : text);
}

/* Callers hold fabric_lock. */
static struct connection *find_connection(int id)
{
    struct connection *conn;

    for (conn = connections; conn != NULL; conn = conn->next) {
        if (conn->id == id) {
            return conn;
        }
    }
    return NULL;
}

static int connected(int id)
{
    struct connection *conn = find_connection(id);

    return conn != NULL && conn->wanted && fabric_up;
}

static void enqueue(struct delivery *item)
{
    item->next = NULL;
    if (queue_tail == NULL) {
        queue_head = item;
    } else {
        queue_tail->next = item;
    }
    queue_tail = item;
    pthread_cond_signal(&queue_ready);
}

/* Queues the event for every subscription of the topic on a live connection; returns how many. */
static int publish_event(const char *topic, const char *payload)
{
    struct subscription *sub;
    int count = 0;

    for (sub = subscriptions; sub != NULL; sub = sub->next) {
        if (strcmp(sub->topic, topic) == 0 && connected(sub->conn)) {
            struct delivery *item = calloc(1, sizeof(*item));

            item->kind = EVENT;
            item->subscription = sub->id;
            item->message = copy(payload);
            enqueue(item);
            count++;
        }
    }
    return count;
}

/* Waits until a callback the dispatcher may be running has returned, unless called from it. */
static void wait_for_delivery(void)
{
    if (dispatcher_running && !pthread_equal(pthread_self(), dispatcher)) {
        pthread_mutex_lock(&delivery_lock);
        pthread_mutex_unlock(&delivery_lock);
    }
}

static void free_service(struct service *svc)
{
    while (svc->metadata != NULL) {
        struct metadata *meta = svc->metadata;

        svc->metadata = meta->next;
        free(meta->key);
        free(meta->value);
        free(meta);
    }
    free(svc->id);
    free(svc->topic);
    free(svc);
}

static void *dispatch(void *unused)
{
    (void) unused;
    for (;;) {
        struct delivery *item;
        dxl_callback cb = NULL;
        dxl_service_callback serviceCb = NULL;

        pthread_mutex_lock(&fabric_lock);
        while (queue_head == NULL) {
            pthread_cond_wait(&queue_ready, &fabric_lock);
        }
        item = queue_head;
        queue_head = item->next;
        if (queue_head == NULL) {
            queue_tail = NULL;
        }
        pthread_mutex_unlock(&fabric_lock);

        pthread_mutex_lock(&delivery_lock);
        pthread_mutex_lock(&fabric_lock);
        /* The target is looked up again: it may have gone, or lost its connection, meanwhile. */
        if (item->kind == EVENT) {
            struct subscription *sub;

            for (sub = subscriptions; sub != NULL; sub = sub->next) {
                if (sub->id == item->subscription && connected(sub->conn)) {
                    cb = sub->cb;
                }
            }
        } else if (item->kind == REQUEST) {
            struct service *svc;

            for (svc = services; svc != NULL; svc = svc->next) {
                if (strcmp(svc->id, item->service) == 0 && svc->started && connected(svc->conn)) {
                    serviceCb = svc->cb;
                }
            }
        } else if (connected(item->conn)) {
            cb = item->cb;
        }
        pthread_mutex_unlock(&fabric_lock);
        if (cb != NULL) {
            cb(item->message);
        }
        if (serviceCb != NULL) {
            serviceCb(item->requestId, item->message);
        }
        pthread_mutex_unlock(&delivery_lock);

        free(item->service);
        free(item->requestId);
        free(item->message);
        free(item);
    }
    return NULL;
}

static void set_fabric_up(int up)
{
    struct connection *conn;

    pthread_mutex_lock(&fabric_lock);
    if (fabric_up != up) {
        fabric_up = up;
        for (conn = connections; conn != NULL; conn = conn->next) {
            if (conn->wanted) {
                dxl_log(up ? "connection %d: reconnected to the fabric" : "connection %d: lost the fabric", conn->id);
            }
        }
    }
    pthread_mutex_unlock(&fabric_lock);
}

static void reply(int fd, const char *text)
{
    send(fd, text, strlen(text), MSG_NOSIGNAL);
}

/* Serves one outside client of the loopback port, a command a line. */
static void *serve(void *arg)
{
    int fd = (int) (long) arg;
    FILE *in = fdopen(fd, "r");
    char *line = NULL;
    size_t capacity = 0;
    ssize_t length;

    while ((length = getline(&line, &capacity, in)) > 0) {
        char *tab;

        while (length > 0 && (line[length - 1] == '\n' || line[length - 1] == '\r')) {
            line[--length] = '\0';
        }
        tab = strchr(line, '\t');
        if (tab != NULL && tab != line) {
            char answer[32];
            int count;

            *tab = '\0';
            pthread_mutex_lock(&fabric_lock);
            count = publish_event(line, tab + 1);
            pthread_mutex_unlock(&fabric_lock);
            snprintf(answer, sizeof(answer), "OK %d\n", count);
            reply(fd, answer);
        } else if (strcmp(line, "DROP") == 0) {
            set_fabric_up(0);
            reply(fd, "OK\n");
        } else if (strcmp(line, "RESTORE") == 0) {
            set_fabric_up(1);
            reply(fd, "OK\n");
        } else {
            reply(fd, tab != NULL ? "ERR empty topic\n" : "ERR expected <topic>\\t<payload>, DROP or RESTORE\n");
        }
    }
    free(line);
    fclose(in);
    return NULL;
}

static void *accept_clients(void *arg)
{
    int listener = (int) (long) arg;

    for (;;) {
        pthread_t thread;
        int fd = accept(listener, NULL, NULL);

        if (fd < 0) {
            continue;
        }
        if (pthread_create(&thread, NULL, serve, (void *) (long) fd) == 0) {
            pthread_detach(thread);
        } else {
            close(fd);
        }
    }
    return NULL;
}

static void start_fabric(void)
{
    const char *port = getenv("DXL_FABRIC_PORT");
    struct sockaddr_in address;
    socklen_t size = sizeof(address);
    int listener = socket(AF_INET, SOCK_STREAM, 0);
    int reuse = 1;
    pthread_t thread;

    if (pthread_create(&dispatcher, NULL, dispatch, NULL) == 0) {
        pthread_detach(dispatcher);
        dispatcher_running = 1;
    }

    memset(&address, 0, sizeof(address));
    address.sin_family = AF_INET;
    address.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    address.sin_port = htons((unsigned short) (port != NULL ? atoi(port) : 0));
    setsockopt(listener, SOL_SOCKET, SO_REUSEADDR, &reuse, sizeof(reuse));
    if (listener < 0
            || bind(listener, (struct sockaddr *) &address, sizeof(address)) != 0
            || listen(listener, 8) != 0
            || getsockname(listener, (struct sockaddr *) &address, &size) != 0
            || pthread_create(&thread, NULL, accept_clients, (void *) (long) listener) != 0) {
        dxl_log("fabric: cannot listen on 127.0.0.1:%s", port != NULL ? port : "0");
        if (listener >= 0) {
            close(listener);
        }
        return;
    }
    pthread_detach(thread);
    dxl_fabric_port = ntohs(address.sin_port);
    dxl_log("fabric: accepting events on 127.0.0.1:%d", dxl_fabric_port);
}

void setRuntimePath(const char *runtimePath)
{
    /* The stand-in loads no further libraries from the extracted runtime. */
    (void) runtimePath;
}

void setLogger(dxl_callback callback)
{
    logger = callback;
    pthread_once(&fabric_once, start_fabric);
}

/* Reads <pathToConfig>/<name>.config, the file Client writes; -1 when it cannot. */
int getDxlConnection(const char *pathToConfig, const char *name, const char *password)
{
    char path[4096];
    char line[1024];
    char server[256] = "";
    FILE *config;
    struct connection *conn;
    int id;

    (void) password;
    pthread_once(&fabric_once, start_fabric);
    snprintf(path, sizeof(path), "%s/%s.config", pathToConfig, name);
    config = fopen(path, "r");
    if (config == NULL) {
        dxl_log("cannot read %s", path);
        return -1;
    }
    while (fgets(line, sizeof(line), config) != NULL) {
        if (sscanf(line, "ePOServerName= %255s", server) == 1) {
            break;
        }
    }
    fclose(config);

    conn = calloc(1, sizeof(*conn));
    pthread_mutex_lock(&fabric_lock);
    id = next_connection_id++;
    conn->id = id;
    conn->next = connections;
    connections = conn;
    pthread_mutex_unlock(&fabric_lock);
    dxl_log("connection %d: created from %s (ePO %s)", id, path, server);
    return id;
}

void removeDxlConnection(int clientId)
{
    struct connection **conn;
    struct subscription **sub;
    struct service **svc;
    struct pending_request **request;

    pthread_mutex_lock(&fabric_lock);
    for (conn = &connections; *conn != NULL;) {
        if ((*conn)->id == clientId) {
            struct connection *gone = *conn;

            *conn = gone->next;
            free(gone);
        } else {
            conn = &(*conn)->next;
        }
    }
    for (sub = &subscriptions; *sub != NULL;) {
        if ((*sub)->conn == clientId) {
            struct subscription *gone = *sub;

            *sub = gone->next;
            free(gone->topic);
            free(gone);
        } else {
            sub = &(*sub)->next;
        }
    }
    for (svc = &services; *svc != NULL;) {
        if ((*svc)->conn == clientId) {
            struct service *gone = *svc;

            *svc = gone->next;
            free_service(gone);
        } else {
            svc = &(*svc)->next;
        }
    }
    for (request = &pending_requests; *request != NULL;) {
        if ((*request)->conn == clientId) {
            struct pending_request *gone = *request;

            *request = gone->next;
            free(gone->id);
            free(gone);
        } else {
            request = &(*request)->next;
        }
    }
    pthread_mutex_unlock(&fabric_lock);
    wait_for_delivery();
    dxl_log("connection %d: removed", clientId);
}

void _subscribe(const char *topic, dxl_callback cb, int clientId)
{
    struct subscription *sub;

    pthread_mutex_lock(&fabric_lock);
    if (find_connection(clientId) == NULL || cb == NULL) {
        pthread_mutex_unlock(&fabric_lock);
        dxl_log("connection %d: cannot subscribe to %s", clientId, topic);
        return;
    }
    for (sub = subscriptions; sub != NULL; sub = sub->next) {
        if (sub->conn == clientId && sub->cb == cb && strcmp(sub->topic, topic) == 0) {
            pthread_mutex_unlock(&fabric_lock);
            return;
        }
    }
    sub = calloc(1, sizeof(*sub));
    sub->id = next_subscription_id++;
    sub->conn = clientId;
    sub->topic = copy(topic);
    sub->cb = cb;
    sub->next = subscriptions;
    subscriptions = sub;
    pthread_mutex_unlock(&fabric_lock);
    dxl_log("connection %d: subscribed to %s", clientId, topic);
}

void _unsubscribe(const char *topic, dxl_callback cb, int clientId)
{
    struct subscription **sub;

    pthread_mutex_lock(&fabric_lock);
    for (sub = &subscriptions; *sub != NULL;) {
        if ((*sub)->conn == clientId && (*sub)->cb == cb && strcmp((*sub)->topic, topic) == 0) {
            struct subscription *gone = *sub;

            *sub = gone->next;
            free(gone->topic);
            free(gone);
        } else {
            sub = &(*sub)->next;
        }
    }
    pthread_mutex_unlock(&fabric_lock);
    wait_for_delivery();
    dxl_log("connection %d: unsubscribed from %s", clientId, topic);
}

void dxlConnectClient(int clientId)
{
    struct connection *conn;
    int up = 0;

    pthread_mutex_lock(&fabric_lock);
    conn = find_connection(clientId);
    if (conn != NULL) {
        conn->wanted = 1;
        up = fabric_up;
    }
    pthread_mutex_unlock(&fabric_lock);
    if (conn != NULL) {
        dxl_log(up ? "connection %d: connected to the fabric"
                   : "connection %d: fabric unavailable, connects when it is back", clientId);
    }
}

void dxlDisconnectClient(int clientId)
{
    struct connection *conn;

    pthread_mutex_lock(&fabric_lock);
    conn = find_connection(clientId);
    if (conn != NULL) {
        conn->wanted = 0;
    }
    pthread_mutex_unlock(&fabric_lock);
    dxl_log("connection %d: disconnected", clientId);
}

int isConnected(int clientId)
{
    int result;

    pthread_mutex_lock(&fabric_lock);
    result = connected(clientId);
    pthread_mutex_unlock(&fabric_lock);
    return result;
}

/* 0 when the event went out on the fabric, -1 when the connection is down. */
int publish(const char *topic, const char *payload, int clientId)
{
    int result = -1;

    pthread_mutex_lock(&fabric_lock);
    if (connected(clientId)) {
        publish_event(topic, payload);
        result = 0;
    }
    pthread_mutex_unlock(&fabric_lock);
    return result;
}

/* 0 when a started service of the topic got the request, -1 otherwise; the response goes to cb. */
int request(const char *topic, const char *payload, dxl_callback cb, int clientId)
{
    struct service *svc;
    struct service *target = NULL;
    int result = -1;

    pthread_mutex_lock(&fabric_lock);
    for (svc = services; svc != NULL && connected(clientId); svc = svc->next) {
        if (svc->started && strcmp(svc->topic, topic) == 0 && connected(svc->conn)) {
            target = svc;
        }
    }
    if (target != NULL && cb != NULL) {
        char id[32];
        struct pending_request *pending = calloc(1, sizeof(*pending));
        struct delivery *item = calloc(1, sizeof(*item));

        snprintf(id, sizeof(id), "request-%ld", next_request_id++);
        pending->id = copy(id);
        pending->conn = clientId;
        pending->cb = cb;
        pending->next = pending_requests;
        pending_requests = pending;
        item->kind = REQUEST;
        item->service = copy(target->id);
        item->requestId = copy(id);
        item->message = copy(payload);
        enqueue(item);
        result = 0;
    }
    pthread_mutex_unlock(&fabric_lock);
    if (result != 0) {
        dxl_log("connection %d: no service answers %s", clientId, topic);
    }
    return result;
}

/* Returns the new service's id, or NULL for an unknown connection. */
const char *createService(const char *topic, dxl_service_callback cb, int clientId)
{
    char id[32];
    struct service *svc = NULL;

    pthread_mutex_lock(&fabric_lock);
    if (find_connection(clientId) != NULL) {
        snprintf(id, sizeof(id), "service-%ld", next_service_id++);
        svc = calloc(1, sizeof(*svc));
        svc->id = copy(id);
        svc->conn = clientId;
        svc->topic = copy(topic);
        svc->cb = cb;
        svc->next = services;
        services = svc;
    }
    pthread_mutex_unlock(&fabric_lock);
    return svc == NULL ? NULL : svc->id;
}

/* Callers hold fabric_lock. */
static struct service *find_service(const char *serviceId, int clientId)
{
    struct service *svc;

    for (svc = services; svc != NULL; svc = svc->next) {
        if (svc->conn == clientId && serviceId != NULL && strcmp(svc->id, serviceId) == 0) {
            return svc;
        }
    }
    return NULL;
}

void addServiceMetaData(const char *serviceId, const char *key, const char *value, int clientId)
{
    struct service *svc;

    pthread_mutex_lock(&fabric_lock);
    svc = find_service(serviceId, clientId);
    if (svc != NULL) {
        struct metadata *meta = calloc(1, sizeof(*meta));

        meta->key = copy(key);
        meta->value = copy(value);
        meta->next = svc->metadata;
        svc->metadata = meta;
    }
    pthread_mutex_unlock(&fabric_lock);
}

void startService(const char *serviceId, int clientId)
{
    struct service *svc;

    pthread_mutex_lock(&fabric_lock);
    svc = find_service(serviceId, clientId);
    if (svc != NULL) {
        svc->started = 1;
    }
    pthread_mutex_unlock(&fabric_lock);
    dxl_log(svc != NULL ? "connection %d: service %s started" : "connection %d: no service %s",
            clientId, serviceId);
}

/* 0 when the response went back to the requester, -1 for an unknown request or a lost connection. */
int sendDxlResponse(const char *requestId, const char *payload, int clientId)
{
    struct pending_request **request;
    int result = -1;

    pthread_mutex_lock(&fabric_lock);
    for (request = &pending_requests; *request != NULL && connected(clientId); request = &(*request)->next) {
        if (requestId != NULL && strcmp((*request)->id, requestId) == 0) {
            struct pending_request *answered = *request;
            struct delivery *item = calloc(1, sizeof(*item));

            *request = answered->next;
            item->kind = RESPONSE;
            item->conn = answered->conn;
            item->cb = answered->cb;
            item->message = copy(payload);
            enqueue(item);
            free(answered->id);
            free(answered);
            result = 0;
            break;
        }
    }
    pthread_mutex_unlock(&fabric_lock);
    return result;
}

/* 0 when the service was closed, -1 when there is no such service. */
int closeService(const char *serviceId, int clientId)
{
    struct service **svc;
    int result = -1;

    pthread_mutex_lock(&fabric_lock);
    for (svc = &services; *svc != NULL; svc = &(*svc)->next) {
        if ((*svc)->conn == clientId && serviceId != NULL && strcmp((*svc)->id, serviceId) == 0) {
            struct service *gone = *svc;

            *svc = gone->next;
            free_service(gone);
            result = 0;
            break;
        }
    }
    pthread_mutex_unlock(&fabric_lock);
    wait_for_delivery();
    return result;
}
