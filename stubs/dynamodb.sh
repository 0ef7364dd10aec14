#!/usr/bin/env bash
# Stand-in for AWS DynamoDB: dynalite (npm), in memory, on https://localhost:4567, with the table testCases.
# Usage: stubs/dynamodb.sh [ID=TAGS ...] puts one item per argument; started here, its pid goes to stubs/dynamodb.pid.
set -euo pipefail
cd "$(dirname "$0")"
call() {
    curl -sfk https://localhost:4567/ -o /dev/null -H "X-Amz-Target: DynamoDB_20120810.$1" \
        -H 'Content-Type: application/x-amz-json-1.0' -H 'X-Amz-Date: 20260101T000000Z' \
        -H 'Authorization: AWS4-HMAC-SHA256 Credential=local/20260101/us-east-1/dynamodb/aws4_request, SignedHeaders=host, Signature=0' \
        -d "$2"
}
up() { curl -sk https://localhost:4567/ -o /dev/null; }
if ! up; then
    [ -d node_modules ] || npm ci --silent
    node_modules/.bin/dynalite --ssl --host localhost --port 4567 --createTableMs 0 > dynamodb.log 2>&1 &
    echo $! > dynamodb.pid
    for i in $(seq 50); do up && break; sleep 0.2; done
    call CreateTable '{"TableName":"testCases","KeySchema":[{"AttributeName":"key","KeyType":"HASH"}],
        "AttributeDefinitions":[{"AttributeName":"key","AttributeType":"S"}],
        "ProvisionedThroughput":{"ReadCapacityUnits":5,"WriteCapacityUnits":5}}'
fi
for item in "$@"; do
    call PutItem "{\"TableName\":\"testCases\",\"Item\":{\"key\":{\"S\":\"${item%%=*}\"},\"tags\":{\"S\":\"${item#*=}\"}}}"
done
