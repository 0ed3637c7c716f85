#!/bin/sh
echo "postpatch.sh $*"
